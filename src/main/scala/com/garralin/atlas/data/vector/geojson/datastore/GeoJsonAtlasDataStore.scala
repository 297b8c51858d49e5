/*
 * Data store for GeoJSON held inline in the parameters. It accepts params whose format is geojson
 * in any case, and needs no work before a schema is created or updated.
 */
package com.garralin.atlas.data.vector.geojson.datastore

import com.garralin.atlas.data.common.data.impl.AbstractAtlasDataStore

/**
 * geojson数据存储实体
 */
class GeoJsonAtlasDataStore extends AbstractAtlasDataStore {

  override def getDataStoreFormat: String = GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT
}

object GeoJsonAtlasDataStore extends Serializable {
  val GEOJSON_STORAGE_FORMAT = "geojson"
}
