/*
 * Keeps the pooled data sources of running reads and writes by id. Every getDataSource call for an
 * id counts one user and the first one builds the data source; every removeDataSource call ends one
 * user, and the last one closes the data source and drops the entry, so partitions running at once
 * share one pool and nothing stays behind when they are done.
 */
package com.garralin.data.vector.jdbc.common

import javax.sql.DataSource

import scala.collection.mutable

object JdbcPoolManager {

  private val dataSources = mutable.HashMap[String, (DataSource, Int)]()

  def getDataSource(id: String, createDataSource: => DataSource): DataSource = synchronized {
    val (dataSource, users) = dataSources.getOrElse(id, (createDataSource, 0))
    dataSources.put(id, (dataSource, users + 1))
    dataSource
  }

  def removeDataSource(id: String): Unit = synchronized {
    dataSources.get(id).foreach { case (dataSource, users) =>
      if (users > 1) {
        dataSources.put(id, (dataSource, users - 1))
      } else {
        dataSources.remove(id)
        dataSource match {
          case closeable: AutoCloseable => closeable.close()
          case _ =>
        }
      }
    }
  }
}
