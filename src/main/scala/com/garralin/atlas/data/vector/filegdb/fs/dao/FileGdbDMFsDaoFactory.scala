/*
 * Builds the File Geodatabase DAOs for the local disk.
 */
package com.garralin.atlas.data.vector.filegdb.fs.dao

import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.filegdb.dao.{FileGdbDMDaoFactory, FileGdbDMFsWDao}

/**
 * filegdb数据模型访问接口构建工厂（本地文件）
 */
class FileGdbDMFsDaoFactory extends FileGdbDMDaoFactory {
  /**
   * Gives the local file system storage name from FsStorageInfo as the storage this factory builds
   * DAOs for.
   */
  override def getStorageName: String = FsStorageInfo.STORAGE_NAME

  /**
   * The read DAO takes the schema and storage params as given; the type parameter F is not used
   * here.
   */
  override def createDMRDao[F](atlasSchema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao =
    new FileGdbDMFsRDao(atlasSchema, params)

  /**
   * The target name, the source schema and the schema to create are all passed on unchanged to
   * FileGdbDMFsWDao.
   */
  override def createDMWDao[F](storageName: AtlasDataName, atlasSchema: AtlasSchema,
                               createSchema: AtlasSchema, params: Map[String, String]): AtlasDataModelWDao =
    new FileGdbDMFsWDao(storageName, atlasSchema, createSchema, params)
}
