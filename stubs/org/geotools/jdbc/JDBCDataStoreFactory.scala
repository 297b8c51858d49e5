// Stands in for GeoTools' org.geotools.jdbc.JDBCDataStoreFactory: reads the connection parameters,
// opens a HikariCP data source on the JDBC driver and builds a JDBCDataStore with the database's
// dialect. A data source given under DATASOURCE is used as it is; the store closes the data
// source it holds when disposed.
package org.geotools.jdbc

import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import javax.sql.DataSource

abstract class JDBCDataStoreFactory {
  import JDBCDataStoreFactory._

  def getDatabaseID: String

  /** dbtype values this factory answers to */
  protected def dbTypes: Seq[String] = Seq(getDatabaseID)

  protected def getDriverClassName: String

  protected def createSQLDialect: SQLDialect

  protected def getJDBCUrlBase(params: java.util.Map[String, _]): String

  /** driver properties of each connection */
  protected def getDriverProperties(params: java.util.Map[String, _]): Map[String, String] = Map()

  def canProcess(params: java.util.Map[String, _]): Boolean =
    Option(params.get(DBTYPE)).exists(t => dbTypes.exists(_.equalsIgnoreCase(t.toString)))

  def getJDBCUrl(params: java.util.Map[String, _]): String =
    getJDBCUrlBase(params) + Option(params.get(URL_PARAMS)).map(_.toString).getOrElse("")

  def createDataSource(params: java.util.Map[String, _]): DataSource = {
    val config = new HikariConfig()
    config.setDriverClassName(getDriverClassName)
    config.setJdbcUrl(getJDBCUrl(params))
    Option(params.get(USER)).map(_.toString).filter(_.nonEmpty).foreach(config.setUsername)
    Option(params.get(PASSWD)).map(_.toString).foreach(config.setPassword)
    config.setMaximumPoolSize(intParam(params, MAXCONN, 10))
    config.setMinimumIdle(Math.min(intParam(params, MINCONN, 1), config.getMaximumPoolSize))
    config.setConnectionTimeout(Math.max(1, intParam(params, MAXWAIT, 20)) * 1000L)
    val idle = intParam(params, MAX_CONNECTION_IDLE_TIME, 0)
    if (idle > 0) config.setIdleTimeout(Math.max(10, idle) * 1000L)
    getDriverProperties(params).foreach { case (k, v) => config.addDataSourceProperty(k, v) }
    new HikariDataSource(config)
  }

  def createDataStore(params: java.util.Map[String, _]): JDBCDataStore = {
    val dataSource = Option(params.get(DATASOURCE)) match {
      case Some(ds: DataSource) => ds
      case _ => createDataSource(params)
    }
    val schema = Option(params.get(SCHEMA)).map(_.toString).filter(_.nonEmpty).orNull
    new JDBCDataStore(createSQLDialect, dataSource, schema,
      Option(params.get(EXPOSE_PK)).exists(_.toString.toBoolean),
      intParam(params, FETCHSIZE, 1000), Math.max(1, intParam(params, BATCH_INSERT_SIZE, 100)))
  }
}

object JDBCDataStoreFactory {
  val DBTYPE = "dbtype"
  val HOST = "host"
  val PORT = "port"
  val DATABASE = "database"
  val SCHEMA = "schema"
  val USER = "user"
  val PASSWD = "passwd"
  val NAMESPACE = "namespace"
  val MAXCONN = "max connections"
  val MINCONN = "min connections"
  val FETCHSIZE = "fetch size"
  val BATCH_INSERT_SIZE = "Batch insert size"
  val MAXWAIT = "Connection timeout"
  val MAX_CONNECTION_IDLE_TIME = "Max connection idle time"
  val TEST_WHILE_IDLE = "Test while idle"
  val MAX_OPEN_PREPARED_STATEMENTS = "Max open prepared statements"
  val PREPARED_STATEMENTS = "preparedStatements"
  val EXPOSE_PK = "Expose primary keys"
  val DATASOURCE = "Data Source"
  /** query string appended to the JDBC url, with its leading "?" */
  val URL_PARAMS = "Url params"

  private def intParam(params: java.util.Map[String, _], key: String, default: Int): Int =
    Option(params.get(key)).map(_.toString.trim).filter(_.nonEmpty).map(_.toInt).getOrElse(default)
}
