/*
 * The File Geodatabase data store. It answers to the "filegdb" format in any case; the storage
 * behind it (local disk for a plain path) is chosen on connection by the storage format that
 * FileGdbDataParams derives from the data URL.
 */
package com.garralin.atlas.data.vector.filegdb.datastore

import com.garralin.atlas.data.common.data.impl.AbstractAtlasDataStore

/**
 * filegdb数据存储实体
 */
class FileGdbAtlasDataStore extends AbstractAtlasDataStore {

  override def getDataStoreFormat: String = FileGdbAtlasDataStore.FILEGDB_STORAGE_FORMAT
}

object FileGdbAtlasDataStore extends Serializable {
  val FILEGDB_STORAGE_FORMAT = "filegdb"
}
