/*
 * Data store that works through one AtlasStorageInfo: connection picks the storage for the store's
 * format and the connection parameters and connects it, and the schema and DAO calls are handed on
 * to it. By default a store answers to its own format in any case and does no work before a schema
 * is created or updated.
 */
package com.garralin.atlas.data.common.data.impl

import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.index.common.AtlasIndex

/**
 * 数据存储基类
 */
abstract class AbstractAtlasDataStore extends AtlasDataStore {

  protected var atlasStorageInfo: AtlasStorageInfo = _

  def preSchemaCreate(storageName: AtlasDataName, schema: AtlasSchema, params: Map[String, String]): Unit = {}

  def preSchemaUpdate[Q, R](storageName: AtlasDataName, atlasSchema: AtlasSchema, atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Unit = {}

  override def canProcess(params: Map[String, String]): Boolean =
    params.get(AtlasDataStore.DATA_STORE_FORMAT).exists(_.equalsIgnoreCase(getDataStoreFormat))

  override def connection(params: Map[String, String]): Boolean = {
    atlasStorageInfo = AtlasStorageInfo(getDataStoreFormat, params)
    atlasStorageInfo.connection()
  }

  override def getStorageInfo(): AtlasStorageInfo = atlasStorageInfo

  override def getSchema(storageName: AtlasDataName, dataName: AtlasDataName, params: Map[String, String]): AtlasSchema = {
    atlasStorageInfo.getSchema(storageName, dataName, params)
  }

  override def createSchema(schema: AtlasSchema, storageName: AtlasDataName, params: Map[String, String]): Unit = {
    preSchemaCreate(storageName, schema, params)
    atlasStorageInfo.createSchema(schema, storageName, params)
  }

  override def getAtlasDataModelReadDao(schema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao = {
    atlasStorageInfo.getAtlasDataSetReadDao(schema, params)
  }

  override def getAtlasDataModelWriteDao(storageName: AtlasDataName, atlasSchema: AtlasSchema, createSchema: AtlasSchema): AtlasDataModelWDao = {
    atlasStorageInfo.getAtlasDataSetWriteDao(storageName, atlasSchema, createSchema)
  }

  override def close(): Unit = {
    if (atlasStorageInfo != null) atlasStorageInfo.close()
  }
}
