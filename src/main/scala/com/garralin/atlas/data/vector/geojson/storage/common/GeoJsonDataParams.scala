/*
 * Turns a data URL that carries GeoJSON inline into storage parameters for the GeoJSON store.
 * extractUrlParams splits the URL into a coder (blob or clob) and the remaining content, and
 * stores them under STORAGE_FORMAT and STORAGE_PATH. extractConnectParams later carries those two
 * keys forward. canProcess accepts a format map whose DATA_STORE_FORMAT equals
 * GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT, ignoring case. The schema, create, write and read
 * stages contribute no parameters.
 */
package com.garralin.atlas.data.vector.geojson.storage.common

import com.garralin.atlas.common.error.NotMatchException
import com.garralin.atlas.common.params.AtlasParams
import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.common.storage.AtlasDataParams.RichDataParams
import com.garralin.atlas.data.vector.geojson.datastore.GeoJsonAtlasDataStore
import com.garralin.atlas.data.vector.geojson.storage.common.GeoJsonDataParams.{BLOB_CODER, CLOB_CODER}
import com.garralin.atlas.dataset.vector.common.AbstractVectorDataParams
import org.apache.commons.lang3.StringUtils

import scala.collection.mutable

/**
 * LobGeoJson数据参数抽取器
 */
class GeoJsonDataParams extends AbstractVectorDataParams {

  /**
   * 从参数列表中抽取GetSchema阶段的参数
   *
   * @param params 原始参数列表
   * @return
   */
  override protected def _extractGetSchemaParams(params: Map[String, String]): Map[String, String] = Map()

  /**
   * 从参数列表中抽取CreateSchema阶段的参数
   *
   * @param params 原始参数列表
   * @return
   */
  override protected def _extractCreateSchemaParams(params: Map[String, String]): Map[String, String] = Map()

  /**
   * 从参数列表中抽取Write阶段的参数
   *
   * @param params 原始参数列表
   * @return
   */
  override protected def _extractWriteParams(params: Map[String, String]): Map[String, String] = Map()

  //获取URL的时候，需要将数据类型给定
  //数据URL以blob:或clob:作为前缀，其后为数据内容
  override def extractUrlParams(params: Map[String, String]): (AtlasDataName, Map[String, String]) = {
    val dataUrl = params.getDataUrl
    var dataCoder, context = ""
    // The prefix test ignores case, but the stored coder is always the lowercase constant, so
    // later exact comparisons against blob or clob still match a URL such as "BLOB:...".
    if (StringUtils.startsWithIgnoreCase(dataUrl, BLOB_CODER + ":")) {
      dataCoder = BLOB_CODER
      // Both prefixes are four letters plus a colon, so cutting five characters removes exactly
      // the prefix: "clob:{...}" yields the content "{...}".
      context = dataUrl.substring(5)
    } else if (StringUtils.startsWithIgnoreCase(dataUrl, CLOB_CODER + ":")) {
      dataCoder = CLOB_CODER
      context = dataUrl.substring(5)
    } else {
      // Any other URL, including one with no prefix at all, ends extraction here instead of
      // falling back to a default coder.
      throw NotMatchException(s"数据必须以${BLOB_CODER}:或${CLOB_CODER}:作为前缀，不支持当前的数据内容:${dataUrl}")
    }
    val name = new AtlasDataName("", "")
    (name, Map[String, String](AtlasStorageInfo.STORAGE_FORMAT ->dataCoder, AtlasStorageInfo.STORAGE_PATH->context))
  }

  override def canProcess(dataStoreFormat: Map[String, String]): Boolean = {
   dataStoreFormat
    .get(AtlasDataStore.DATA_STORE_FORMAT)
    .exists(i => GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT.equalsIgnoreCase(i))
  }

  override def extractConnectParams(params: Map[String, String]): Map[String, String] = {

    val map = new mutable.HashMap[String,String]()
    // Only the coder and content keys produced by extractUrlParams are carried into the connect
    // parameters; every other entry in params is dropped.
    AtlasParams.putNotNullValue(params, AtlasStorageInfo.STORAGE_FORMAT, map, AtlasStorageInfo.STORAGE_FORMAT)
    AtlasParams.putNotNullValue(params, AtlasStorageInfo.STORAGE_PATH, map, AtlasStorageInfo.STORAGE_PATH)
    map.toMap
  }

  override def extractReadParams(params: Map[String, String]): Map[String, String] = Map()
}

/**
 * These constants are shared with GeoJsonLobStorageInfo, whose _canProcess compares STORAGE_FORMAT
 * against these exact lowercase strings.
 */
object GeoJsonDataParams {

  /// blob类型为gzip后转换为base64
  val BLOB_CODER = "blob"
  /// clob类型直接为json字符串
  val CLOB_CODER = "clob"
  /// 数据类型
  val DATA_CODER = "atlas.storage.geojson.coder"
  /// 数据类容
  val DATA_CONTEXT = "atlas.storage.geojson.context"
}
