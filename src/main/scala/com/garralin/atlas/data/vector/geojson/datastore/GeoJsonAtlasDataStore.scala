/*
 * Data store for GeoJSON held inline in the parameters. It accepts params whose format is geojson
 * in any case, and needs no work before a schema is created or updated.
 */
package com.garralin.atlas.data.vector.geojson.datastore

import com.garralin.atlas.data.common.data.impl.AbstractAtlasDataStore
import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.index.common.AtlasIndex

/**
 * geojson数据存储实体
 */
class GeoJsonAtlasDataStore extends AbstractAtlasDataStore {

  override def getDataStoreFormat: String = GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT

  override def preSchemaCreate(storageName: AtlasDataName, schema: AtlasSchema, params: Map[String, String]): Unit = {}

  override def preSchemaUpdate[Q, R](storageName: AtlasDataName, atlasSchema: AtlasSchema, atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Unit = {}

  override def canProcess(params: Map[String, String]): Boolean = {
    params.get(AtlasDataStore.DATA_STORE_FORMAT).exists(_.equalsIgnoreCase(GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT))
  }
}

object GeoJsonAtlasDataStore extends Serializable {
  val GEOJSON_STORAGE_FORMAT = "geojson"
}
