/*
 * Serves GeoJSON held inline in the parameters as read-only storage. _canProcess must run first:
 * when STORAGE_FORMAT is blob or clob, it decodes the content and caches it with the format in
 * storageParams. getSchema, the read DAO, getDaoFactoryParams and getStorageParams all read that
 * field afterwards; before that it is null and those calls fail. Creating, writing and updating
 * throw NotImplementedException, while existence, deletion and listing report nothing.
 */
package com.garralin.atlas.data.vector.geojson.storage.lob

import java.nio.charset.StandardCharsets

import com.garralin.atlas.common.error.{NotImplementedException, ParamException}
import com.garralin.atlas.common.utils.GZipUtils
import com.garralin.atlas.common.`with`.WithTargetClass
import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.vector.geojson.dao.GeoJsonDMDaoFactory
import com.garralin.atlas.data.vector.geojson.datastore.GeoJsonAtlasDataStore
import com.garralin.atlas.data.vector.geojson.storage.common.GeoJsonDataParams.{BLOB_CODER, CLOB_CODER}
import com.garralin.atlas.dataset.common.manager.DataManager
import com.garralin.atlas.dataset.vector.common.{AtlasVectorSchema, AtlasVectorSchemaUtils}
import com.garralin.atlas.index.common.AtlasIndex
import org.apache.commons.codec.binary.Base64
import org.geotools.data.geojson.GeoJSONReaderWithCrs

class GeoJsonLobStorageInfo extends AtlasStorageInfo {

  //存储参数：存储格式及解码后的geojson内容
  protected var storageParams: Map[String, String] = _

  override def connection(): Boolean = true

  override def createSchema(schema: AtlasSchema, storageName: AtlasDataName, params: Map[String, String]): Unit = {
    throw NotImplementedException("未实现创建数据方法!")
  }

  override def getSchema(storageName: AtlasDataName, dataName: AtlasDataName, params: Map[String, String]): AtlasSchema = {

    // The whole cached text is parsed on every call, and only its feature type is used here, not
    // the features.
    val featureIterator = GeoJSONReaderWithCrs.parseFeatureCollection(storageParams(AtlasStorageInfo.STORAGE_PATH))
    val sft = featureIterator.getSchema

    //处理AtlasVectorSchema信息
    val avs = new AtlasVectorSchema(dataName)
    // The parsed type is kept as is in the type list, while the main type goes through
    // lowerAttributeName before identity is added to the schema.
    avs.setSimpleFeatureTypes(List(sft))
    avs.setSimpleFeatureType(AtlasVectorSchemaUtils.lowerAttributeName(sft))
    avs.getUserData().put(DataManager.DATA_TYPE, DataManager.DataType.VECTOR)
    AtlasVectorSchemaUtils.addIdentity(avs)
    avs
  }

  override def existSchema(storageName: AtlasDataName): Boolean =
    false

  override def deleteSchema(storageName: AtlasDataName): Boolean = false

  override def getAllDataSetNames(storageNameSpace: String): Array[String] = Array()

  override def update[Q, R](storageName: AtlasDataName, atlasIndex: AtlasIndex[Q, R]): Unit = {
    throw NotImplementedException("未实现更新数据方法!")
  }

  /**
   * 获取数据读取访问Dao
   *
   * @param schema 数据结构
   * @param params 参数
   * @return
   */
  override def getAtlasDataSetReadDao(schema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao =  {
    // The DAO factory is picked by the coder, blob or clob, that _canProcess cached.
    val geoJsonDMDaoFactory = GeoJsonDMDaoFactory.getDao(storageParams(AtlasStorageInfo.STORAGE_FORMAT))
    WithTargetClass[AtlasVectorSchema](schema,
      (atlasVectorSchema: AtlasVectorSchema) => {
        // Caller params are appended after storageParams, so on a key clash the caller's value
        // wins, including for STORAGE_PATH.
        geoJsonDMDaoFactory.createDMRDao(atlasVectorSchema, storageParams ++ params)
      }
    )
  }

  override def getAtlasDataSetWriteDao(storageName: AtlasDataName, atlasSchema: AtlasSchema,
                                       createSchema: AtlasSchema): AtlasDataModelWDao = {
    throw NotImplementedException("未实现写数据方法!")
  }

  override def close(): Unit = {
    //NOTHING
  }

  override def _canProcess(params: Map[String, String]): Boolean = {
    // This is an exact, case-sensitive match: a format of "BLOB" is rejected here even though the
    // URL prefix check ignores case.
    if (params.get(AtlasStorageInfo.STORAGE_FORMAT).exists(Array(CLOB_CODER, BLOB_CODER).contains(_))) {
      val storageFormat = params(AtlasStorageInfo.STORAGE_FORMAT)
      // The throw is evaluated only when the path key is missing, so an accepted format with no
      // content fails with an exception rather than returning false.
      val storagePath = params.getOrElse(AtlasStorageInfo.STORAGE_PATH, throw ParamException(s"未在参数中发现数据路径${AtlasStorageInfo.STORAGE_PATH}对应的值!"))
      // The match needs no default case because the guard above admits only these two values.
      var geojsonContext = storageFormat match {
        case BLOB_CODER =>
          // Blob content is Base64-decoded, gunzipped, then read as UTF-8, so decoding happens
          // once here rather than on each read.
          new String(GZipUtils.unzip(Base64.decodeBase64(storagePath)), StandardCharsets.UTF_8)
        case CLOB_CODER =>
          storagePath
      }
      // On success, this instance now holds decoded content that every later call depends on.
      storageParams = Map(AtlasStorageInfo.STORAGE_FORMAT -> storageFormat, AtlasStorageInfo.STORAGE_PATH -> geojsonContext)
      true
    } else {
      false
    }
  }

  override def getDataStoreFormat: String = GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT

  override def getDaoFactoryParams: Map[String, String] = {
    // The map carries the GeoJSON store format that GeoJsonDataParams.canProcess looks for, plus
    // the coder used for DAO selection.
    Map(AtlasDataStore.DATA_STORE_FORMAT -> GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT,
      AtlasStorageInfo.STORAGE_FORMAT -> storageParams(AtlasStorageInfo.STORAGE_FORMAT))
  }

  override def getStorageParams: Map[String, String] = storageParams
}
