// Stands in for GeoTools' org.geotools.data.Transaction: only AUTO_COMMIT is used, whose writes are
// committed as they are flushed, so commit and close have nothing left to do.
package org.geotools.data

trait Transaction {
  def commit(): Unit

  def close(): Unit
}

object Transaction {
  val AUTO_COMMIT: Transaction = new Transaction {
    override def commit(): Unit = {}

    override def close(): Unit = {}
  }
}
