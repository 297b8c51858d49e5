/*
 * Builds the shapefile DAOs for the local disk.
 */
package com.garralin.atlas.data.vector.shapefile.fs.dao

import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.shapefile.dao.ShapeFileDMDaoFactory

/**
 * shapefile数据模型访问接口构建工厂（本地文件）
 */
class ShapeFileDMFsDaoFactory extends ShapeFileDMDaoFactory {
  /**
   * globalCanProcess compares this name, case-insensitively, with the storage format in the
   * parameters.
   */
  override def getStorageName: String = FsStorageInfo.STORAGE_NAME

  override def createDMRDao[F](atlasSchema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao =
    // The read DAO gets the schema and the storage parameters as given.
    new ShapeFileDMFsRDao(atlasSchema, params)

  override def createDMWDao[F](storageName: AtlasDataName, atlasSchema: AtlasSchema,
                               createSchema: AtlasSchema, params: Map[String, String]): AtlasDataModelWDao =
    // The write DAO gets the target data name, storage schema, creation schema and parameters
    // unchanged.
    new ShapeFileDMFsWDao(storageName, atlasSchema, createSchema, params)
}
