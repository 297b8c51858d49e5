// Stands in for GeoTools' org.geotools.data.simple source, collection and iterator of features.
package org.geotools.data.simple

import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}
import org.opengis.filter.Filter

trait SimpleFeatureSource {
  def getSchema: SimpleFeatureType

  def getFeatures(filter: Filter): SimpleFeatureCollection
}

trait SimpleFeatureCollection {
  def features(): SimpleFeatureIterator
}

trait SimpleFeatureIterator {
  def hasNext: Boolean

  def next(): SimpleFeature

  def close(): Unit
}
