/*
 * Builds the data model access objects of the inline GeoJSON store. getDao accepts the blob and
 * clob coders, whose content the storage has already decoded; reading is the only direction, so
 * createDMWDao refuses like the storage does.
 */
package com.garralin.atlas.data.vector.geojson.dao

import com.garralin.atlas.common.error.{NotImplementedException, NotSupportException}
import com.garralin.atlas.data.common.data.{AtlasDataModelDaoFactory, AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.vector.geojson.datastore.GeoJsonAtlasDataStore
import com.garralin.atlas.data.vector.geojson.storage.common.GeoJsonDataParams.{BLOB_CODER, CLOB_CODER}

/**
 * geojson数据模型访问接口构建工厂
 */
class GeoJsonDMDaoFactory extends AtlasDataModelDaoFactory {

  override def createDMRDao[F](atlasSchema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao = {
    new GeoJsonDMRDao(atlasSchema, params)
  }

  override def createDMWDao[F](storageName: AtlasDataName, atlasSchema: AtlasSchema, createSchema: AtlasSchema,
                               params: Map[String, String]): AtlasDataModelWDao = {
    throw NotImplementedException("未实现写数据方法!")
  }

  override def globalCanProcess(params: Map[String, String]): Boolean = {
    params.get(AtlasDataStore.DATA_STORE_FORMAT).exists(GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT.equalsIgnoreCase)
  }
}

object GeoJsonDMDaoFactory {
  def getDao(dataCoder: String): GeoJsonDMDaoFactory = {
    if (BLOB_CODER.equals(dataCoder) || CLOB_CODER.equals(dataCoder)) {
      new GeoJsonDMDaoFactory()
    } else {
      throw NotSupportException(s"不支持当前的GeoJSON数据类型:${dataCoder}")
    }
  }
}
