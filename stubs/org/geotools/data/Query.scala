// Stands in for GeoTools' org.geotools.data.Query: the type name and filter of a read.
package org.geotools.data

import org.opengis.filter.Filter

class Query(typeName: String, filter: Filter) {
  def getFilter: Filter = if (filter == null) Filter.INCLUDE else filter
}
