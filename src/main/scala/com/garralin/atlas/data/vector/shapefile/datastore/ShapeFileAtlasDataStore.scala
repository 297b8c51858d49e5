/*
 * The shapefile data store. It answers to the "shapefile" format in any case; the storage behind
 * it (local disk for a plain path, HDFS for an hdfs:// URL) is chosen on connection by the storage
 * format that ShapeFileDataParams derives from the data URL.
 */
package com.garralin.atlas.data.vector.shapefile.datastore

import com.garralin.atlas.data.common.data.impl.AbstractAtlasDataStore

/**
 * shapefile数据存储实体
 */
class ShapeFileAtlasDataStore extends AbstractAtlasDataStore {

  override def getDataStoreFormat: String = ShapeFileAtlasDataStore.SHAPE_STORAGE_FORMAT
}

object ShapeFileAtlasDataStore extends Serializable {
  val SHAPE_STORAGE_FORMAT = "shapefile"
}
