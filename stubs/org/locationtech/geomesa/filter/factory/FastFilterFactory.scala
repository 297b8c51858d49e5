/*
 * Stand-in for GeoMesa's FastFilterFactory (org.locationtech.geomesa.filter.factory): a filter
 * factory whose property names are bound to the attribute index of the feature type set in sfts,
 * and ECQL parsing against a feature type. Only the members this project calls.
 */
package org.locationtech.geomesa.filter.factory

import org.geotools.filter.FilterFactoryImpl
import org.geotools.filter.text.ecql.ECQL
import org.locationtech.geomesa.filter.expression.FastPropertyName.FastPropertyNameAttribute
import org.opengis.feature.simple.SimpleFeatureType
import org.opengis.filter.Filter
import org.opengis.filter.expression.PropertyName

class FastFilterFactory extends FilterFactoryImpl {
  override def property(name: String): PropertyName = {
    val sft = FastFilterFactory.sfts.get
    val index = if (sft == null) -1 else sft.indexOf(name)
    if (index < 0) super.property(name) else new FastPropertyNameAttribute(name, index)
  }
}

object FastFilterFactory {
  val factory = new FastFilterFactory

  /** The feature type that property names are bound against, per thread. */
  val sfts = new ThreadLocal[SimpleFeatureType]

  def toFilter(sft: SimpleFeatureType, ecql: String): Filter = {
    val previous = sfts.get
    sfts.set(sft)
    try ECQL.toFilter(ecql, factory) finally sfts.set(previous)
  }
}
