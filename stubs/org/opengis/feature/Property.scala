/*
 * Stand-in for GeoAPI's org.opengis.feature.Property (as shipped with GeoTools): a named value of
 * a feature. Only the members this project calls.
 */
package org.opengis.feature

import org.opengis.feature.`type`.Name

trait Property {
  def getName: Name

  def getValue: AnyRef
}
