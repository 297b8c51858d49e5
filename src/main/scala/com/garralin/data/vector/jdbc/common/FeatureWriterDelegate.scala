/*
 * Pairs a GeoTools feature writer with an optional transaction: next and write go straight to the
 * writer, while close shuts the writer first and then commits and closes the transaction when one
 * is present; the transaction is closed even when closing the writer or committing fails.
 */
package com.garralin.data.vector.jdbc.common

import org.geotools.data.{FeatureWriter, Transaction}
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

case class FeatureWriterDelegate(featureWriter:FeatureWriter[SimpleFeatureType, SimpleFeature],
                                 transaction: Transaction)
{
  def next():SimpleFeature = {
    featureWriter.next()
  }
  def write():Unit = {
    featureWriter.write()
  }
  def close():Unit = {
    try {
      featureWriter.close()
      if(transaction != null) {
        transaction.commit()
      }
    } finally {
      if(transaction != null) transaction.close()
    }
  }
}
