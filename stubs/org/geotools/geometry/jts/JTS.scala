/*
 * Stand-in for GeoTools' JTS helpers (org.geotools.geometry.jts): JTS coordinates and geometries
 * put through a GeoAPI MathTransform (as made by Apache SIS). Only the members this project calls.
 */
package org.geotools.geometry.jts

import org.locationtech.jts.geom.{Coordinate, CoordinateSequence, CoordinateSequenceFilter, Geometry}
import org.opengis.referencing.operation.MathTransform

object JTS {

  /**
   * A transformed copy of geometry; the input is left as it is.
   */
  def transform(geometry: Geometry, transform: MathTransform): Geometry = {
    val result = geometry.copy()
    result.apply(new CoordinateSequenceFilter {
      override def filter(seq: CoordinateSequence, i: Int): Unit = {
        val c = JTS.transform(seq.getCoordinate(i), null, transform)
        seq.setOrdinate(i, CoordinateSequence.X, c.x)
        seq.setOrdinate(i, CoordinateSequence.Y, c.y)
        if (transform.getTargetDimensions > 2 && seq.hasZ) seq.setOrdinate(i, CoordinateSequence.Z, c.getZ)
      }

      override def isDone: Boolean = false

      override def isGeometryChanged: Boolean = true
    })
    result
  }

  /**
   * Writes into dest, or a new coordinate when dest is null, and gives it back.
   */
  def transform(source: Coordinate, dest: Coordinate, transform: MathTransform): Coordinate = {
    val srcPts = Array(source.x, source.y, source.getZ).take(transform.getSourceDimensions)
    val dstPts = new Array[Double](transform.getTargetDimensions)
    transform.transform(srcPts, 0, dstPts, 0, 1)
    val result = if (dest == null) new Coordinate() else dest
    result.x = dstPts(0)
    result.y = dstPts(1)
    if (dstPts.length > 2) result.setZ(dstPts(2))
    result
  }
}
