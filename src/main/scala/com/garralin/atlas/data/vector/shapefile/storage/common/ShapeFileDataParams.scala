/*
 * Turns generic dataset parameters into shapefile-specific ones for each stage: URL parsing,
 * connection, schema read, write and read. extractUrlParams works out the storage format and path
 * from the data URL and merges them into the parameter map, which extractConnectParams later
 * filters. canProcess picks this parser only when the data store format matches the shapefile
 * storage format, ignoring case.
 */
package com.garralin.atlas.data.vector.shapefile.storage.common

import com.garralin.atlas.common.params.AtlasParams
import com.garralin.atlas.data.common.data.{AtlasDataModelWDao, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.storage.{AtlasDataParams, AtlasStorageInfo}
import com.garralin.atlas.data.common.storage.AtlasDataParams.RichDataParams
import com.garralin.atlas.data.storage.filesystem.params.UrlParams
import com.garralin.atlas.data.vector.shapefile.dao.{ShapeFileDMRDao, ShapeFileDMWDao}
import com.garralin.atlas.data.vector.shapefile.datastore.ShapeFileAtlasDataStore
import com.garralin.atlas.dataset.vector.common.{AbstractVectorDataParams, AtlasVectorDataSet, AtlasVectorSchema}
import org.apache.commons.lang3.StringUtils

import scala.collection.mutable

/**
 * shapefile加载参数解析
 */
class ShapeFileDataParams extends AbstractVectorDataParams {

  override def extractUrlParams(params: Map[String, String]): (AtlasDataName, Map[String, String]) = {
    val dataUrl = params.getDataUrl
    val addParams = new mutable.HashMap[String, String]()
    // A URL starting with "hdfs" gives format hdfs, and any other URL, such as a local path, gives
    // fs. StringUtils.startsWith is case-sensitive and returns false for a null URL.
    val storageFormat = if(StringUtils.startsWith(dataUrl, "hdfs")) "hdfs" else "fs"
    addParams.put(AtlasStorageInfo.STORAGE_FORMAT, storageFormat)
    val (atlasDataName, storagePath) = UrlParams(storageFormat).extractUrlParams(dataUrl)
    // The added keys go on the right of ++, so they override any storage format or path the caller
    // already passed.
    addParams.put(AtlasStorageInfo.STORAGE_PATH, storagePath)
    (atlasDataName, params ++ addParams.toMap[String, String])
  }

  override protected def _extractGetSchemaParams(params: Map[String, String]): Map[String, String] = {
    val map = new mutable.HashMap[String, String]()
    // Only the unity EPSG setting is kept, under the same key, and every other parameter is
    // dropped for schema reads.
    AtlasParams.putIfExist(params, AtlasVectorSchema.SCHEMA_UNITY_EPSG, map, AtlasVectorSchema.SCHEMA_UNITY_EPSG)
    map.toMap
  }

  override protected def _extractCreateSchemaParams(params: Map[String, String]): Map[String, String] = {
    // Schema creation takes no shapefile-specific parameters.
    Map.empty[String, String]
  }

  override protected def _extractWriteParams(params: Map[String, String]): Map[String, String] = {
    val map = new mutable.HashMap[String, String]()
    AtlasParams.putIfExist(params, AtlasDataModelWDao.STORAGE_NAME_RULE, map, AtlasDataModelWDao.STORAGE_NAME_RULE)
    AtlasParams.putIfExist(params, AtlasDataModelWDao.STORAGE_NAME_DELIMITER, map, AtlasDataModelWDao.STORAGE_NAME_DELIMITER)
    AtlasParams.putIfExist(params, AtlasVectorDataSet.DATASET_PARTITION_FIELD_UNIDENTIFIED, map, AtlasVectorDataSet.DATASET_PARTITION_FIELD_UNIDENTIFIED)
    AtlasParams.putIfExist(params, ShapeFileDMWDao.IS_CACHED, map, ShapeFileDMWDao.IS_CACHED)

    map.toMap
  }

  override def canProcess(dataStoreFormat: Map[String, String]): Boolean = {
    dataStoreFormat.get(AtlasDataStore.DATA_STORE_FORMAT).exists(item => ShapeFileAtlasDataStore.SHAPE_STORAGE_FORMAT.equalsIgnoreCase(item))
  }

  override def extractConnectParams(params: Map[String, String]): Map[String, String] = {
    val map = new mutable.HashMap[String, String]()
    // Format and path are copied only when their values are non-null, and the configuration
    // directory is copied only if present.
    AtlasParams.putNotNullValue(params, AtlasStorageInfo.STORAGE_FORMAT, map, AtlasStorageInfo.STORAGE_FORMAT)
    AtlasParams.putNotNullValue(params, AtlasStorageInfo.STORAGE_PATH, map, AtlasStorageInfo.STORAGE_PATH)
    AtlasParams.putIfExist(params, AtlasStorageInfo.STORAGE_CONF_DIR, map, AtlasStorageInfo.STORAGE_CONF_DIR)
    map.toMap
  }

  override def extractReadParams(params: Map[String, String]): Map[String, String] = {
    val map = new mutable.HashMap[String, String]()
    // If a partition mode is given, the mode and any partition params are copied under the
    // shapefile keys. Otherwise putOrConfigDefaultValue is called with PARTITION_BY_NUM as the
    // mode default and "20000" as the params default.
    if(params.contains(AtlasDataParams.ATLAS_PARTITION_MODE)) {
      AtlasParams.putIfExist(params, AtlasDataParams.ATLAS_PARTITION_MODE, map, ShapeFileDMRDao.SHP_PARTITION_MODE)
      AtlasParams.putIfExist(params, AtlasDataParams.ATLAS_PARTITION_PARAMS, map, ShapeFileDMRDao.SHP_PARTITION_PARAMS)
    } else {
      AtlasParams.putOrConfigDefaultValue(params, AtlasDataParams.ATLAS_PARTITION_MODE, map, ShapeFileDMRDao.SHP_PARTITION_MODE, ShapeFileDMRDao.PARTITION_BY_NUM)
      AtlasParams.putOrConfigDefaultValue(params, AtlasDataParams.ATLAS_PARTITION_PARAMS, map, ShapeFileDMRDao.SHP_PARTITION_PARAMS, "20000")
    }
    AtlasParams.putIfExist(params, AtlasVectorSchema.SCHEMA_FILTER_CQL, map, AtlasVectorSchema.SCHEMA_FILTER_CQL)
    map.toMap
  }
}
