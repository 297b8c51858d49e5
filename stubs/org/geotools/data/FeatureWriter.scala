// Stands in for GeoTools' org.geotools.data.FeatureWriter: next hands out a feature to fill, write
// stores it, close flushes and releases the connection.
package org.geotools.data

trait FeatureWriter[T, F] {
  def next(): F

  def write(): Unit

  def close(): Unit
}
