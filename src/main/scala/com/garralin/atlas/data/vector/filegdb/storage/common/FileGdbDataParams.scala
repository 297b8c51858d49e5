/*
 * Turns generic dataset parameters into File Geodatabase ones for each stage. extractUrlParams
 * splits a data URL <root>/<name>.gdb/<layer> into the storage root and the name (namespace =
 * the .gdb folder, local name = the layer, "*" for all layers); reads are cut into row ranges
 * per layer, by default 20000 rows each.
 */
package com.garralin.atlas.data.vector.filegdb.storage.common

import com.garralin.atlas.common.params.AtlasParams
import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.storage.{AtlasDataParams, AtlasStorageInfo}
import com.garralin.atlas.data.common.storage.AtlasDataParams.RichDataParams
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.storage.filesystem.params.UrlParams
import com.garralin.atlas.data.vector.filegdb.dao.FileGdbDMRDao
import com.garralin.atlas.data.vector.filegdb.datastore.FileGdbAtlasDataStore
import com.garralin.atlas.dataset.vector.common.{AbstractVectorDataParams, AtlasVectorSchema}

import scala.collection.mutable

/**
 * filegdb加载参数解析
 */
class FileGdbDataParams extends AbstractVectorDataParams {

  /**
   * The data URL is parsed with the local file system's URL rules into a data name and a storage
   * path, and then the storage format and path are added. Because ++ puts the new entries last,
   * these two keys replace any values the caller passed under them.
   */
  override def extractUrlParams(params: Map[String, String]): (AtlasDataName, Map[String, String]) = {
    val (atlasDataName, storagePath) = UrlParams(FsStorageInfo.STORAGE_NAME).extractUrlParams(params.getDataUrl())
    (atlasDataName, params ++ Map(AtlasStorageInfo.STORAGE_FORMAT -> FsStorageInfo.STORAGE_NAME,
      AtlasStorageInfo.STORAGE_PATH -> storagePath))
  }

  /**
   * Getting, creating and writing a schema need no File Geodatabase specific keys, so each of
   * these stages gets an empty map.
   */
  override protected def _extractGetSchemaParams(params: Map[String, String]): Map[String, String] = Map.empty

  override protected def _extractCreateSchemaParams(params: Map[String, String]): Map[String, String] = Map.empty

  override protected def _extractWriteParams(params: Map[String, String]): Map[String, String] = Map.empty

  /**
   * Returns true only when DATA_STORE_FORMAT is present and equals filegdb ignoring case, so
   * FileGDB matches too; a missing key gives false.
   */
  override def canProcess(dataStoreFormat: Map[String, String]): Boolean = {
    dataStoreFormat.get(AtlasDataStore.DATA_STORE_FORMAT).exists(FileGdbAtlasDataStore.FILEGDB_STORAGE_FORMAT.equalsIgnoreCase)
  }

  /**
   * The connection gets only the storage format and path that extractUrlParams added, each copied
   * under its own key.
   */
  override def extractConnectParams(params: Map[String, String]): Map[String, String] = {
    val map = new mutable.HashMap[String, String]()
    AtlasParams.putNotNullValue(params, AtlasStorageInfo.STORAGE_FORMAT, map, AtlasStorageInfo.STORAGE_FORMAT)
    AtlasParams.putNotNullValue(params, AtlasStorageInfo.STORAGE_PATH, map, AtlasStorageInfo.STORAGE_PATH)
    map.toMap
  }

  override def extractReadParams(params: Map[String, String]): Map[String, String] = {
    val map = new mutable.HashMap[String, String]()
    // The generic partition mode and partition params are moved to the FileGdbDMRDao keys. When
    // they are not given, the defaults are partitioning by row count with 20000 rows per range.
    AtlasParams.putOrConfigDefaultValue(params, AtlasDataParams.ATLAS_PARTITION_MODE, map, FileGdbDMRDao.GDB_PARTITION_MODE, FileGdbDMRDao.PARTITION_BY_NUM)
    AtlasParams.putOrConfigDefaultValue(params, AtlasDataParams.ATLAS_PARTITION_PARAMS, map, FileGdbDMRDao.GDB_PARTITION_PARAMS, "20000")
    // The CQL filter is passed on only when the caller gave one.
    AtlasParams.putIfExist(params, AtlasVectorSchema.SCHEMA_FILTER_CQL, map, AtlasVectorSchema.SCHEMA_FILTER_CQL)
    map.toMap
  }
}
