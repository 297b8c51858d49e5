/*
 * Builds the shapefile read and write DAOs for one kind of file system. Each concrete factory
 * names its storage ("fs" for local disk, "hdfs") and is registered for ServiceLoader as an
 * AtlasDataModelDaoFactory; getDao picks the one whose storage matches.
 */
package com.garralin.atlas.data.vector.shapefile.dao

import com.garralin.atlas.data.common.data.{AtlasDataModelDaoFactory, AtlasDataStore}
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.vector.shapefile.datastore.ShapeFileAtlasDataStore

/**
 * shapefile数据模型访问接口构建工厂
 */
abstract class ShapeFileDMDaoFactory extends AtlasDataModelDaoFactory {
  /**
   * 文件系统存储名称
   */
  def getStorageName: String

  override def globalCanProcess(params: Map[String, String]): Boolean = {
    params.get(AtlasDataStore.DATA_STORE_FORMAT).exists(ShapeFileAtlasDataStore.SHAPE_STORAGE_FORMAT.equalsIgnoreCase) &&
      params.get(AtlasStorageInfo.STORAGE_FORMAT).exists(getStorageName.equalsIgnoreCase)
  }
}

object ShapeFileDMDaoFactory {
  def getDao(storageName: String): ShapeFileDMDaoFactory = {
    AtlasDataModelDaoFactory.getDao(Map(
      AtlasDataStore.DATA_STORE_FORMAT -> ShapeFileAtlasDataStore.SHAPE_STORAGE_FORMAT,
      AtlasStorageInfo.STORAGE_FORMAT -> storageName)).asInstanceOf[ShapeFileDMDaoFactory]
  }
}
