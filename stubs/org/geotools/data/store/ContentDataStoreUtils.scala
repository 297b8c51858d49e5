// Stands in for org.geotools.data.store.ContentDataStoreUtils: an append writer on a JDBC store.
package org.geotools.data.store

import org.geotools.data.{FeatureWriter, Transaction}
import org.geotools.jdbc.JDBCDataStore
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

object ContentDataStoreUtils {
  def getFeatureWriterAppend(dataStore: JDBCDataStore, typeName: String,
                             transaction: Transaction): FeatureWriter[SimpleFeatureType, SimpleFeature] =
    dataStore.getFeatureWriterAppend(typeName, transaction)
}
