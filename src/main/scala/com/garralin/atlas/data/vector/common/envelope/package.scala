/*
 * Holds the BBOX text token and an implicit wrapper for Envelope. The wrapper can print the
 * envelope as BBOX text, turn it into a closed rectangle polygon, or test whether a point lies in
 * it using a half-open rule.
 */
package com.garralin.atlas.data.vector.common

import org.locationtech.jts.geom.{Coordinate, Envelope, Geometry, GeometryFactory, Point}

package object envelope {

  val BBOX_TOKEN = "BBOX"

  implicit class RichEnvelope(envelope: Envelope) {

    /**
     * Each implicit wrap creates its own factory, and only toGeometry uses it.
     */
    private val gf = new GeometryFactory()

    /**
     * 转化为bbox字符串
     *
     * bbox (xmin, xmax, ymin, ymax)
     *
     * @return
     */
    def toBBox: String =
      s"${BBOX_TOKEN}(${envelope.getMinX}, ${envelope.getMaxX}, ${envelope.getMinY}, ${envelope.getMaxY})"

    /**
     * 转化为多边形
     *
     * @return
     */
    def toGeometry: Geometry = {
      val c1 = new Coordinate(envelope.getMinX, envelope.getMinY)
      val c2 = new Coordinate(envelope.getMinX, envelope.getMaxY)
      val c3 = new Coordinate(envelope.getMaxX, envelope.getMaxY)
      val c4 = new Coordinate(envelope.getMaxX, envelope.getMinY)

      // Repeating c1 closes the ring, as a JTS polygon shell requires.
      gf.createPolygon(Array(c1, c2, c3, c4, c1))
    }

    /**
     * 判断点是否属于当前envelope，不包含右上边
     * @param point
     * @return
     */
    def coverHalf(point: Point): Boolean = {
      // Max edges are excluded: for x 0..10, a point at x=10 is outside while one at x=0 is
      // inside.
      point.getX >= envelope.getMinX && point.getX < envelope.getMaxX &&
        point.getY >= envelope.getMinY && point.getY < envelope.getMaxY
    }
  }

}
