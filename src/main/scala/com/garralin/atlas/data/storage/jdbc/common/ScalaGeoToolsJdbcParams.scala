/*
 * Connection parameter names of the GeoTools JDBC stores as the JDBC storage passes them, the
 * settings replaced when a store needs a single connection only, and adding a shared data source.
 */
package com.garralin.atlas.data.storage.jdbc.common

import javax.sql.DataSource
import org.geotools.jdbc.JDBCDataStoreFactory

object ScalaGeoToolsJdbcParams {
  val DBTYPE: String = JDBCDataStoreFactory.DBTYPE
  // 主机与端口, 形如 localhost:5432
  val HOST_PORT = "host_port"
  val DATABASE: String = JDBCDataStoreFactory.DATABASE
  val SCHEMA: String = JDBCDataStoreFactory.SCHEMA
  val USER: String = JDBCDataStoreFactory.USER
  val PASSWD: String = JDBCDataStoreFactory.PASSWD
  val NAMESPACE: String = JDBCDataStoreFactory.NAMESPACE
  val MAXCONN: String = JDBCDataStoreFactory.MAXCONN
  val MINCONN: String = JDBCDataStoreFactory.MINCONN
  val FETCHSIZE: String = JDBCDataStoreFactory.FETCHSIZE
  val BATCH_INSERT_SIZE: String = JDBCDataStoreFactory.BATCH_INSERT_SIZE
  val MAXWAIT: String = JDBCDataStoreFactory.MAXWAIT
  val MAX_CONNECTION_IDLE_TIME: String = JDBCDataStoreFactory.MAX_CONNECTION_IDLE_TIME
  val TEST_WHILE_IDLE: String = JDBCDataStoreFactory.TEST_WHILE_IDLE
  val MAX_OPEN_PREPARED_STATEMENTS: String = JDBCDataStoreFactory.MAX_OPEN_PREPARED_STATEMENTS
  val PREPARED_STATEMENTS: String = JDBCDataStoreFactory.PREPARED_STATEMENTS
  val EXPOSE_PK: String = JDBCDataStoreFactory.EXPOSE_PK
  val DATASOURCE: String = JDBCDataStoreFactory.DATASOURCE

  // 单连接时需要替换的参数
  val SINGLE_MODIFY_PARAMS: Set[String] = Set(MAXCONN, MINCONN, DATASOURCE)
  val SINGLE_PARAM_MAP: Map[String, String] = Map(MAXCONN -> "1", MINCONN -> "1")

  def addDataSource(params: Map[String, String], dataSource: DataSource): Map[String, AnyRef] = {
    params ++ Map(DATASOURCE -> dataSource)
  }
}
