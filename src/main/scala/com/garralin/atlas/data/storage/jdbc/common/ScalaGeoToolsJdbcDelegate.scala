/*
 * Builds GeoTools JDBC stores and pooled data sources from the JDBC storage parameters: picks the
 * factory by database type, splits host_port, carries the extra url parameters, and exposes primary
 * keys unless told otherwise, since key-range reads filter on the key attribute. A store or data
 * source that cannot connect gives IoException.
 */
package com.garralin.atlas.data.storage.jdbc.common

import com.garralin.atlas.common.error.{IoException, NotSupportException}
import com.garralin.atlas.data.storage.jdbc.common.ScalaGeoToolsJdbcParams._
import javax.sql.DataSource
import org.apache.commons.lang3.StringUtils
import org.geotools.data.postgis.PostgisNGDataStoreFactory
import org.geotools.geopkg.GeoPkgDataStoreFactory
import org.geotools.jdbc.{JDBCDataStore, JDBCDataStoreFactory, ScalaGeoToolsJdbcProxyUtils}

object ScalaGeoToolsJdbcDelegate {

  private def factories: Seq[JDBCDataStoreFactory] = Seq(new PostgisNGDataStoreFactory, new GeoPkgDataStoreFactory)

  private def toGeoToolsParams(params: Map[String, _]): java.util.Map[String, AnyRef] = {
    val result = new java.util.HashMap[String, AnyRef]()
    params.foreach { case (k, v) => if (v != null) result.put(k, v.asInstanceOf[AnyRef]) }
    params.get(HOST_PORT).map(_.toString).foreach(hostPort => {
      result.put(JDBCDataStoreFactory.HOST, StringUtils.substringBefore(hostPort, ":"))
      if (hostPort.contains(":")) result.put(JDBCDataStoreFactory.PORT, StringUtils.substringAfter(hostPort, ":"))
    })
    params.get(ScalaGeoToolsJdbcProxyUtils.JDBC_EXTRA_PARAMS).foreach(p => result.put(JDBCDataStoreFactory.URL_PARAMS, p.toString))
    params.get(ScalaGeoToolsJdbcProxyUtils.JDBC_CONNECTION_TIMEOUT).filterNot(_ => params.contains(MAXWAIT))
      .foreach(p => result.put(MAXWAIT, p.toString))
    if (!params.contains(EXPOSE_PK)) result.put(EXPOSE_PK, "true")
    result
  }

  private def describe(params: Map[String, _]): String =
    s"${params.getOrElse(DBTYPE, "")}://${params.getOrElse(HOST_PORT, "")}/${params.getOrElse(DATABASE, "")}"

  def getDataStoreFactorySpi(params: Map[String, _]): JDBCDataStoreFactory = {
    val geoToolsParams = toGeoToolsParams(params)
    factories.find(_.canProcess(geoToolsParams)).orNull
  }

  def getGeoToolsDataStore[T](params: Map[String, _], jdbcDataStoreFactory: JDBCDataStoreFactory): (T, JDBCDataStoreFactory) = {
    val factory = Option(jdbcDataStoreFactory).getOrElse(getDataStoreFactorySpi(params))
    if (factory == null) {
      throw NotSupportException(s"不支持的数据库类型:${params.getOrElse(DBTYPE, "")}")
    }
    val dataStore = try {
      factory.createDataStore(toGeoToolsParams(params))
    } catch {
      case t: Throwable => throw IoException(s"无法连接数据库:${describe(params)}, ${t.getMessage}", t)
    }
    (dataStore.asInstanceOf[T], factory)
  }

  def getJdbcDataSource(params: Map[String, _]): DataSource = {
    val factory = getDataStoreFactorySpi(params)
    if (factory == null) {
      throw NotSupportException(s"不支持的数据库类型:${params.getOrElse(DBTYPE, "")}")
    }
    try {
      factory.createDataSource(toGeoToolsParams(params))
    } catch {
      case t: Throwable => throw IoException(s"无法连接数据库:${describe(params)}, ${t.getMessage}", t)
    }
  }

  /**
   * Names the database a store works on (jdbc url and user); reads and writes of one database
   * share the pooled data source kept under it.
   */
  def getDataStoreUrl(jdbcDataStore: JDBCDataStore, jdbcDataStoreFactory: JDBCDataStoreFactory, params: Map[String, _]): String = {
    val url = jdbcDataStoreFactory.getJDBCUrl(toGeoToolsParams(params))
    params.get(USER).map(_.toString).filter(_.nonEmpty).map(user => s"$url#$user").getOrElse(url)
  }
}
