/*
 * A data store of one format (shapefile, filegdb, jdbc, geojson). AtlasDataHub picks it by
 * canProcess on DATA_STORE_FORMAT; connection then opens the storage behind it, and schemas and
 * DAOs are asked for until close.
 */
package com.garralin.atlas.data.common.data

import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.AtlasStorageInfo

/**
 * 数据存储
 */
trait AtlasDataStore {

  def getDataStoreFormat: String

  def canProcess(params: Map[String, String]): Boolean

  def connection(params: Map[String, String]): Boolean

  def getStorageInfo(): AtlasStorageInfo

  def getSchema(storageName: AtlasDataName, dataName: AtlasDataName, params: Map[String, String]): AtlasSchema

  def createSchema(schema: AtlasSchema, storageName: AtlasDataName, params: Map[String, String]): Unit

  def getAtlasDataModelReadDao(schema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao

  def getAtlasDataModelWriteDao(storageName: AtlasDataName, atlasSchema: AtlasSchema, createSchema: AtlasSchema): AtlasDataModelWDao

  def close(): Unit
}

object AtlasDataStore {
  //数据存储格式
  val DATA_STORE_FORMAT = "atlas.data.store.format"
}
