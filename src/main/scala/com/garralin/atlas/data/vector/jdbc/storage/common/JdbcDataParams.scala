package com.garralin.atlas.data.vector.jdbc.storage.common

import java.io.File
import java.util.regex.Pattern

import com.garralin.atlas.common.config.AtlasSystemProperties.SystemProperty
import com.garralin.atlas.common.error.{NotFoundException, NotMatchException, ParamException}
import com.garralin.atlas.common.params.AtlasParams
import com.garralin.atlas.data.common.data.{AtlasDataModelWDao, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.storage.{AtlasDataParams, AtlasStorageInfo}
import com.garralin.atlas.data.storage.jdbc.common.ScalaGeoToolsJdbcParams
import com.garralin.atlas.data.vector.jdbc.dao.JdbcDMRDao
import com.garralin.atlas.data.vector.jdbc.datastore.JdbcAtlasDataStore
import com.garralin.atlas.dataset.vector.common.{AbstractVectorDataParams, AtlasVectorDataSet, AtlasVectorSchema}
import org.apache.commons.lang3.StringUtils
import org.geotools.jdbc.ScalaGeoToolsJdbcProxyUtils

import scala.collection.mutable

/**
 * Parameter adapter for stores whose format matches JdbcAtlasDataStore.JDBC_STORAGE_FORMAT; the
 * companion object supplies the key names and DB_PATTERN used below.
 */
class JdbcDataParams extends AbstractVectorDataParams {
  import JdbcDataParams._

  //是否可被处理（根据datastore参数）
  override def canProcess(dataStoreFormat: Map[String, String]): Boolean = {
    // Option.exists makes a missing format key yield false, and the comparison ignores case, so
    // any casing of the JDBC format name is accepted.
    dataStoreFormat.get(AtlasDataStore.DATA_STORE_FORMAT).exists(JdbcAtlasDataStore.JDBC_STORAGE_FORMAT.equalsIgnoreCase(_))
  }

  //连接时需要的参数抽取
  override def extractConnectParams(params: Map[String, String]): Map[String, String] = {
    val extractConnectMap = new mutable.HashMap[String, String]()
    AtlasParams.putNotNullValue(params, JDBC_DBTYPE, extractConnectMap, ScalaGeoToolsJdbcParams.DBTYPE)
    // The map's apply throws NoSuchElementException if the type was not stored by the line above;
    // only non-geopkg types get a host and port copied.
    if (!extractConnectMap(ScalaGeoToolsJdbcParams.DBTYPE).equalsIgnoreCase("geopkg")) {
      AtlasParams.putNotNullValue(params, JDBC_HOST_PORT, extractConnectMap, ScalaGeoToolsJdbcParams.HOST_PORT)
    }
    // Identity keys are copied only when present, while the pool, fetch and statement tuning keys
    // below go through putOrConfigValue instead.
    AtlasParams.putIfExist(params, JDBC_DATABASE, extractConnectMap, ScalaGeoToolsJdbcParams.DATABASE)
    AtlasParams.putIfExist(params, JDBC_SCHEMA, extractConnectMap, ScalaGeoToolsJdbcParams.SCHEMA)
    AtlasParams.putIfExist(params, JDBC_USER, extractConnectMap, ScalaGeoToolsJdbcParams.USER)
    AtlasParams.putIfExist(params, JDBC_PASSWD, extractConnectMap, ScalaGeoToolsJdbcParams.PASSWD)
    AtlasParams.putIfExist(params, JDBC_NAMESPACE, extractConnectMap, ScalaGeoToolsJdbcParams.NAMESPACE)
    // The extra-params key keeps the same name on both sides, so the query string built by
    // extractUrlParams arrives here unchanged.
    AtlasParams.putIfExist(params, ScalaGeoToolsJdbcProxyUtils.JDBC_EXTRA_PARAMS, extractConnectMap, ScalaGeoToolsJdbcProxyUtils.JDBC_EXTRA_PARAMS)
    AtlasParams.putOrConfigValue(params, JDBC_MAXCONN, extractConnectMap, ScalaGeoToolsJdbcParams.MAXCONN)
    AtlasParams.putOrConfigValue(params, JDBC_MINCONN, extractConnectMap, ScalaGeoToolsJdbcParams.MINCONN)
    AtlasParams.putOrConfigValue(params, JDBC_FETCHSIZE, extractConnectMap, ScalaGeoToolsJdbcParams.FETCHSIZE)
    AtlasParams.putOrConfigValue(params, JDBC_BATCH_INSERT_SIZE, extractConnectMap, ScalaGeoToolsJdbcParams.BATCH_INSERT_SIZE)
    AtlasParams.putOrConfigValue(params, JDBC_MAXWAIT, extractConnectMap, ScalaGeoToolsJdbcParams.MAXWAIT)
    AtlasParams.putOrConfigValue(params, JDBC_MAX_CONNECTION_IDLE_TIME, extractConnectMap, ScalaGeoToolsJdbcParams.MAX_CONNECTION_IDLE_TIME)
    AtlasParams.putOrConfigValue(params, JDBC_TEST_WHILE_IDLE, extractConnectMap, ScalaGeoToolsJdbcParams.TEST_WHILE_IDLE)
    AtlasParams.putOrConfigValue(params, JDBC_MAX_OPEN_PREPARED_STATEMENTS, extractConnectMap, ScalaGeoToolsJdbcParams.MAX_OPEN_PREPARED_STATEMENTS)
    AtlasParams.putOrConfigValue(params, JDBC_PREPARED_STATEMENTS, extractConnectMap, ScalaGeoToolsJdbcParams.PREPARED_STATEMENTS)
    AtlasParams.putOrConfigValue(params, ScalaGeoToolsJdbcProxyUtils.JDBC_CONNECTION_TIMEOUT, extractConnectMap, ScalaGeoToolsJdbcProxyUtils.JDBC_CONNECTION_TIMEOUT)
    AtlasParams.putOrConfigValue(params, JDBC_EXPOSE_PK, extractConnectMap, ScalaGeoToolsJdbcParams.EXPOSE_PK)

    extractConnectMap.toMap
  }

  override def _extractGetSchemaParams(params: Map[String, String]): Map[String, String] = {
    val map = new mutable.HashMap[String, String]()
    AtlasParams.putIfExist(params, JdbcStorageInfo.ATLAS_DEFAULT_GEOMETRY, map, JdbcStorageInfo.ATLAS_DEFAULT_GEOMETRY)
    AtlasParams.putIfExist(params, JdbcStorageInfo.ATLAS_RAW_SCHEMA, map, JdbcStorageInfo.ATLAS_RAW_SCHEMA)
    map.toMap
  }

  override def extractReadParams(params: Map[String, String]): Map[String, String] = {
    val map = new mutable.HashMap[String, String]()
    // An explicit partition mode is passed through with whatever partition params came with it;
    // only when the mode is absent are both defaulted, to PARTITION_BY_NUM and 20000.
    if (params.contains(AtlasDataParams.ATLAS_PARTITION_MODE)) {
      AtlasParams.putIfExist(params, AtlasDataParams.ATLAS_PARTITION_MODE, map, JdbcDMRDao.JDBC_PARTITION_MODE)
      AtlasParams.putIfExist(params, AtlasDataParams.ATLAS_PARTITION_PARAMS, map, JdbcDMRDao.JDBC_PARTITION_PARAMS)
    } else {
      AtlasParams.putOrConfigDefaultValue(params, AtlasDataParams.ATLAS_PARTITION_MODE, map, JdbcDMRDao.JDBC_PARTITION_MODE, JdbcDMRDao.PARTITION_BY_NUM)
      AtlasParams.putOrConfigDefaultValue(params, AtlasDataParams.ATLAS_PARTITION_PARAMS, map, JdbcDMRDao.JDBC_PARTITION_PARAMS, "20000")
    }
    //分区字段全做忽略大小写处理
    AtlasParams.putIfExistToLower(params, AtlasDataParams.ATLAS_PARTITION_COLUMN, map, JdbcStorageInfo.ATLAS_PARTITION_COLUMN)
    // 读取分区时按同一筛选条件查询
    AtlasParams.putIfExist(params, AtlasVectorSchema.SCHEMA_FILTER_CQL, map, AtlasVectorSchema.SCHEMA_FILTER_CQL)

    map.toMap
  }

  override def _extractCreateSchemaParams(params: Map[String, String]): Map[String, String] = {
    val map = new mutable.HashMap[String, String]()
    AtlasParams.putIfExist(params, JdbcStorageInfo.ATLAS_CREATE_SPATIAL_INDEX, map, JdbcStorageInfo.ATLAS_CREATE_SPATIAL_INDEX)
    // forall on an Option is true for a missing flag, so auto primary key is the default; a
    // present value must satisfy toBoolean, which accepts only true or false in any case and
    // throws IllegalArgumentException otherwise. Example: no flag with STORAGE_PK_NAME=fid stores
    // fid under ATLAS_PK_NAME, flag false stores it under ATLAS_PK_COLUMN.
    if(params.get(AtlasStorageInfo.STORAGE_IS_AUTO_PK).forall(_.toBoolean)){
      //自动主键，STORAGE_PK_NAME作为主键名
      AtlasParams.putIfExist(params, AtlasStorageInfo.STORAGE_PK_NAME, map, JdbcStorageInfo.ATLAS_PK_NAME)
    }else{
      //非自动主键，STORAGE_PK_NAME作为主键字段
      AtlasParams.putIfExist(params, AtlasStorageInfo.STORAGE_PK_NAME, map, JdbcStorageInfo.ATLAS_PK_COLUMN)
    }

    map.toMap
  }

  override def _extractWriteParams(params: Map[String, String]): Map[String, String] = {
    val map = new mutable.HashMap[String, String]()
    // Write keys are copied under their own names, each only if present, so the result holds just
    // the subset the caller set.
    AtlasParams.putIfExist(params, AtlasDataModelWDao.STORAGE_NAME_RULE, map, AtlasDataModelWDao.STORAGE_NAME_RULE)

    AtlasParams.putIfExist(params, AtlasDataModelWDao.STORAGE_NAME_DELIMITER, map, AtlasDataModelWDao.STORAGE_NAME_DELIMITER)
    AtlasParams.putIfExist(params, AtlasStorageInfo.STORAGE_IS_APPEND, map, AtlasStorageInfo.STORAGE_IS_APPEND)
    AtlasParams.putIfExist(params, AtlasStorageInfo.STORAGE_WRITE_FORCE, map, AtlasStorageInfo.STORAGE_WRITE_FORCE)
    AtlasParams.putIfExist(params, JdbcStorageInfo.ATLAS_CREATE_SPATIAL_INDEX, map, JdbcStorageInfo.ATLAS_CREATE_SPATIAL_INDEX)
    AtlasParams.putIfExist(params, JdbcStorageInfo.ATLAS_PK_COLUMN, map, JdbcStorageInfo.ATLAS_PK_COLUMN)
    AtlasParams.putIfExist(params, JdbcStorageInfo.ATLAS_PK_NAME, map, JdbcStorageInfo.ATLAS_PK_NAME)
    AtlasParams.putIfExist(params, AtlasVectorDataSet.DATASET_PARTITION_FIELD_UNIDENTIFIED, map, AtlasVectorDataSet.DATASET_PARTITION_FIELD_UNIDENTIFIED)
    map.toMap
  }

  //url解析成连接参数
  override def extractUrlParams(params: Map[String, String]): (AtlasDataName, Map[String, String]) = {
    val dataUrl = AtlasDataParams.RichDataParams(params).getDataUrl
    val extractConnectMap = new mutable.HashMap[String, String]()

    if(StringUtils.startsWithIgnoreCase(dataUrl, "geopkg://")) {
      val nDataUrl = StringUtils.substringAfter(dataUrl, "geopkg://")
      //geopkg路径下可能存在多个图层
      val gpkgSuffix = ".gpkg"
      val endIndex = StringUtils.lastIndexOf(nDataUrl, gpkgSuffix) + gpkgSuffix.length
      val url = StringUtils.substring(nDataUrl, 0, endIndex)
      val nameSpaceName = new File(url).getName
      var fileName: String = null
      // The forward slash is checked first, so a path mixing separators takes the text after its
      // last forward slash; a path with neither separator is rejected.
      if (nDataUrl.contains("/")) {
        fileName = StringUtils.substringAfterLast(nDataUrl, "/")
      } else if (nDataUrl.contains("\\")) {
        fileName = StringUtils.substringAfterLast(nDataUrl, "\\")
      } else {
        throw new ParamException(s"无法解析参数中的表名:$dataUrl")
      }
      extractConnectMap.put(JDBC_DATABASE, url)
      extractConnectMap.put(JDBC_DBTYPE, "geopkg")
      // The user is set to an empty string and no host and port is stored, matching
      // extractConnectParams skipping the host for geopkg.
      extractConnectMap.put(JDBC_USER, "")

      (AtlasDataName(nameSpaceName, fileName),
        params ++ extractConnectMap.toMap)
    }else{
      val matcher = DB_PATTERN.matcher(dataUrl)
      if (matcher.find()) {
        if (matcher.groupCount() == 14) {
          var urlHeader = matcher.group(1)
          val userName = matcher.group(3)
          val password = matcher.group(4)
          val hostPort = matcher.group(5)

          val database = matcher.group(9)
          val schema = matcher.group(12)
          var table = matcher.group(13)
          val urlParam = matcher.group(14)
          // Host and port is the only mandatory part; database, schema, user and password are
          // stored only when non-blank.
          if (StringUtils.isNotBlank(hostPort)) {
            extractConnectMap.put(JDBC_HOST_PORT, hostPort)
          } else {
            throw NotFoundException("主机名称及端口不存在!")
          }
          if (StringUtils.isNotBlank(database)) {
            extractConnectMap.put(JDBC_DATABASE, database)
          }
          if (StringUtils.isNotBlank(schema)) {
            extractConnectMap.put(JDBC_SCHEMA, schema)
          }
          if (StringUtils.isNotBlank(userName)) {
            extractConnectMap.put(JDBC_USER, userName)
          }
          if (StringUtils.isNotBlank(password)) {
            extractConnectMap.put(JDBC_PASSWD, password)
          }

          // extraParams keeps the leading ? captured with group 14, so appended parameters join
          // with & rather than starting a new query.
          var extraParams = ""
          if (StringUtils.isNotBlank(urlParam)) {
            extraParams = urlParam
          }

          // postgresql is renamed to postgis, so both schemes select the same type in the connect
          // map.
          urlHeader = urlHeader.toLowerCase()
          if(POSTGRESQL.equalsIgnoreCase(urlHeader)){
            urlHeader = POSTGIS
          }
          extractConnectMap.put(JDBC_DBTYPE, urlHeader)
          // For these types the table name is lowercased and timeouts from system properties
          // (defaults 10 and 0) are appended. For example, Roads becomes roads and the
          // extra params become ?ssl=true&connectTimeout=10&socketTimeout=0. A non-numeric
          // property makes toInt throw NumberFormatException.
          if(KINGBASE8.equalsIgnoreCase(urlHeader) || POSTGIS.equalsIgnoreCase(urlHeader) || HIGHGO.equalsIgnoreCase(urlHeader) ){
            table = table.toLowerCase()

            if(StringUtils.isBlank(extraParams)){
              extraParams += "?"
            }else{
              extraParams += "&"
            }
            extraParams = extraParams + s"connectTimeout=${(new SystemProperty(JDBC_RAW_CONNECT_TIMEOUT, "10")).get.toInt}&socketTimeout=${(new SystemProperty(JDBC_RAW_SOCKET_TIMEOUT, "0")).get.toInt}"
          }
          if(StringUtils.isNotBlank(extraParams)){
            extractConnectMap.put(ScalaGeoToolsJdbcProxyUtils.JDBC_EXTRA_PARAMS, extraParams)
          }
          (if(AtlasDataParams.DATA_PATTERN == table) AtlasDataName("", "") else AtlasDataName("", table),
            params ++ extractConnectMap.toMap)
        } else {
          throw NotMatchException("请检查数据路径，数据路径部分参数有缺失")
        }
      } else {
        throw NotFoundException("输入的数据库路径不符合规范!")
      }
    }

  }

}

object JdbcDataParams {
  /**
   * Of the fourteen capturing groups, 1 is the scheme, 3 the user, 4 the password, 5 host and
   * port, 9 the database, 12 the schema, 13 the table and 14 the query with its ?; the rest only
   * wrap optional parts. The password runs greedily to the last @, host and schema stop at the
   * first / and first dot, and the database runs to the last / before the table.
   */
  val DB_PATTERN: Pattern = Pattern.compile("^(.*?)://((.*?)/(.*)@)?(.*?)((/((.*)/)?(((.*?)\\.)?(.*?)))(\\?.*|$))")
  /**
   * Keys written by extractUrlParams and read by extractConnectParams, distinct from the
   * ScalaGeoToolsJdbcParams names they are renamed to.
   */
  val JDBC_DBTYPE = "atlas.storage.jdbc.type"
  val JDBC_HOST_PORT = "atlas.storage.jdbc.host_port"
  val JDBC_DATABASE = "atlas.storage.jdbc.database"
  val JDBC_SCHEMA = "atlas.storage.jdbc.schema"
  val JDBC_USER = "atlas.storage.jdbc.user"
  val JDBC_PASSWD = "atlas.storage.jdbc.passwd"
  val JDBC_NAMESPACE = "atlas.storage.jdbc.namespace"
  val JDBC_MAXCONN = "atlas.storage.jdbc.max.connections"
  val JDBC_MINCONN = "atlas.storage.jdbc.min.connections"
  val JDBC_FETCHSIZE = "atlas.storage.jdbc.fetch.size"
  val JDBC_BATCH_INSERT_SIZE = "atlas.storage.jdbc.batch.insert.size"
  val JDBC_MAXWAIT = "atlas.storage.jdbc.max.wait"
  val JDBC_MAX_CONNECTION_IDLE_TIME = "atlas.storage.jdbc.max.connection.idle.time"
  /**
   * These two are read as system properties only while building the URL query and are never copied
   * into the connect map.
   */
  val JDBC_RAW_CONNECT_TIMEOUT = "atlas.storage.jdbc.raw.connect.timeout"
  val JDBC_RAW_SOCKET_TIMEOUT = "atlas.storage.jdbc.raw.socket.timeout"
  val JDBC_TEST_WHILE_IDLE = "atlas.storage.jdbc.test.while.idle"
  val JDBC_MAX_OPEN_PREPARED_STATEMENTS = "atlas.storage.jdbc.max.open.prepared.statements"
  val JDBC_PREPARED_STATEMENTS = "atlas.storage.jdbc.prepared.statements"
  val JDBC_EXPOSE_PK = "atlas.storage.jdbc.expose.pk"

  /**
   * Scheme names compared case-insensitively in extractUrlParams; kingbase8, postgis and highgo
   * get lowercase tables and timeout parameters.
   */
  val POSTGRESQL = "postgresql"
  val HIGHGO = "highgo"
  val POSTGIS = "postgis"
  val KINGBASE8 = "kingbase8"

}
