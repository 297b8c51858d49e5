/*
 * Builds the shapefile DAOs for HDFS.
 */
package com.garralin.atlas.data.vector.shapefile.hdfs.dao

import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.hdfs.storage.HdfsStorageInfo
import com.garralin.atlas.data.vector.shapefile.dao.ShapeFileDMDaoFactory

/**
 * shapefile数据模型访问接口构建工厂（hdfs）
 */
class ShapeFileDMHdfsDaoFactory extends ShapeFileDMDaoFactory {
  /**
   * globalCanProcess compares this name, case-insensitively, with the storage format in the
   * parameters.
   */
  override def getStorageName: String = HdfsStorageInfo.STORAGE_NAME

  override def createDMRDao[F](atlasSchema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao =
    // The read DAO gets the schema and the storage parameters as given.
    new ShapeFileDMHdfsRDao(atlasSchema, params)

  override def createDMWDao[F](storageName: AtlasDataName, atlasSchema: AtlasSchema,
                               createSchema: AtlasSchema, params: Map[String, String]): AtlasDataModelWDao =
    // The write DAO gets the target data name, storage schema, creation schema and parameters
    // unchanged.
    new ShapeFileDMHdfsWDao(storageName, atlasSchema, createSchema, params)
}
