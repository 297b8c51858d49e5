/*
 * Geometry helpers over JTS: envelopes as polygons, unions and intersections through the robust
 * OverlayNG, and an envelope carried from one CRS to another by transforming points along its
 * edges, so that a box whose edges bend under the projection is still covered.
 */
package com.garralin.atlas.data.vector.common.jts

import com.garralin.atlas.data.vector.common.crs.GET_TRANSFORM
import org.locationtech.jts.geom.{Envelope, Geometry, GeometryFactory}
import org.locationtech.jts.operation.overlayng.{OverlayNG, OverlayNGRobust}
import org.opengis.referencing.crs.CoordinateReferenceSystem

object JTSUtils {

  /**
   * A default JTS factory, so every geometry it builds has SRID 0 and carries no CRS.
   */
  val gf: GeometryFactory = new GeometryFactory()

  //每条边上参与转换的点数
  private val EDGE_POINTS = 10

  def toGeometry(envelope: Envelope): Geometry = gf.toGeometry(envelope)

  def toUnionGeometry(geometries: Seq[Geometry]): Geometry = {
    // No input gives an empty two-dimensional geometry rather than calling union on nothing.
    if (geometries.isEmpty) gf.createEmpty(2)
    else OverlayNGRobust.union(gf.buildGeometry(scala.collection.JavaConverters.seqAsJavaList(geometries)))
  }

  def toUnionMultiPolygon(envelopes: Seq[Envelope]): Geometry = {
    // Null envelopes are dropped so they never become geometries.
    toUnionGeometry(envelopes.filter(e => e != null && !e.isNull).map(toGeometry))
  }

  def intersection(geometry1: Geometry, geometry2: Geometry): Geometry = {
    OverlayNGRobust.overlay(geometry1, geometry2, OverlayNG.INTERSECTION)
  }

  def transform(envelope: Envelope, sourceCrs: CoordinateReferenceSystem, targetCrs: CoordinateReferenceSystem): Envelope = {
    if (envelope == null || envelope.isNull) return new Envelope()
    // 10 points per edge, 4 edges, 2 ordinates each: 80 doubles.
    val points = new Array[Double](EDGE_POINTS * 4 * 2)
    for (i <- 0 until EDGE_POINTS) {
      val fx = envelope.getMinX + envelope.getWidth * i / EDGE_POINTS
      val fy = envelope.getMinY + envelope.getHeight * i / EDGE_POINTS
      // Step i takes one point per edge going round the box: bottom left to right, right bottom to
      // top, top right to left, left top to bottom; i = 0 gives the four corners.
      val edgePoints = Seq((fx, envelope.getMinY), (envelope.getMaxX, fy),
        (envelope.getMaxX - envelope.getWidth * i / EDGE_POINTS, envelope.getMaxY),
        (envelope.getMinX, envelope.getMaxY - envelope.getHeight * i / EDGE_POINTS))
      for (j <- edgePoints.indices) {
        points((i * 4 + j) * 2) = edgePoints(j)._1
        points((i * 4 + j) * 2 + 1) = edgePoints(j)._2
      }
    }
    val result = new Array[Double](points.length)
    GET_TRANSFORM(sourceCrs, targetCrs).transform(points, 0, result, 0, points.length / 2)
    val target = new Envelope()
    // The result is the bounding box of all 40 transformed points.
    for (i <- 0 until result.length / 2) target.expandToInclude(result(i * 2), result(i * 2 + 1))
    target
  }
}
