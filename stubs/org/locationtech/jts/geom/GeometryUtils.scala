// Stands in for GeometryUtils of a modified JTS that no registry serves, as the JDBC store calls
// it. JTS geometries hold straight segments only, so a geometry read through JTS has no arcs left
// to linearize and is handed back as it is.
package org.locationtech.jts.geom

import org.opengis.referencing.crs.CoordinateReferenceSystem

object GeometryUtils {
  def getLinearizeIfHasCurved(geometry: Geometry, crs: CoordinateReferenceSystem): Geometry = geometry

  def nonEmpty(geometry: Geometry): Boolean = geometry != null && !geometry.isEmpty
}
