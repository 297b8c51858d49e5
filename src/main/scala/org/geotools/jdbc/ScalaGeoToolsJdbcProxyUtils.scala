/*
 * Parameter names that reach past the GeoTools JDBC factory settings, and detaching a store from a
 * data source it shares, so that disposing the store leaves that data source open.
 */
package org.geotools.jdbc

object ScalaGeoToolsJdbcProxyUtils {
  // 追加到jdbc连接串的参数, 以?开头
  val JDBC_EXTRA_PARAMS = "atlas.storage.jdbc.extra.params"
  // 获取连接的超时时间(秒)
  val JDBC_CONNECTION_TIMEOUT = "atlas.storage.jdbc.connection.timeout"

  def setNullDataSource(jdbcDataStore: JDBCDataStore): Unit = {
    jdbcDataStore.setDataSource(null)
  }
}
