package com.garralin.atlas.algorithm.vector.overlay.geom

import com.garralin.atlas.algorithm.vector.overlay.geom.AtlasOverlayOp.{EndType, SideType}
import com.garralin.atlas.common.error.NotSupportException
import org.junit.jupiter.api.Assertions.{assertEquals, assertNull, assertThrows, assertTrue}
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.{Envelope, Geometry, Polygon, Polygonal}
import org.locationtech.jts.io.WKTReader
import org.locationtech.jts.operation.overlayng.OverlayNG

class OverlayOpTest {
  private val reader = new WKTReader()
  private val a = reader.read("POLYGON((0 0, 10 0, 10 10, 0 10, 0 0))")
  private val b = reader.read("POLYGON((5 5, 15 5, 15 15, 5 15, 5 5))")
  private val far = reader.read("POLYGON((20 20, 30 20, 30 30, 20 30, 20 20))")
  // self-intersecting at (5 5): OverlayNG throws on it
  private val bowTie = reader.read("POLYGON((0 0, 10 10, 10 0, 0 10, 0 0))")
  private val overlap = reader.read("POLYGON((5 5, 10 5, 10 10, 5 10, 5 5))")

  @Test
  def atlasOverlay(): Unit = {
    assertTrue(AtlasOverlayOp.intersection(a, b).equalsTopo(overlap))
    assertEquals(175.0, AtlasOverlayOp.union(Seq(a, b)).getArea, 1e-9)
    assertEquals(75.0, AtlasOverlayOp.difference(a, b).getArea, 1e-9)
    assertTrue(AtlasOverlayOp.intersection(a, far).isEmpty)
    assertTrue(AtlasOverlayOp.union(Seq()).isEmpty)
    assertTrue(AtlasOverlayOp.union(Seq(), a.getPrecisionModel).isEmpty)

    // the recovery path repairs the bow-tie into its two triangles before overlaying
    val repaired = AtlasOverlayOp.intersection(bowTie, a)
    assertEquals(2, repaired.getNumGeometries)
    assertEquals(50.0, repaired.getArea, 1e-9)
  }

  @Test
  def bufferSplitAndClip(): Unit = {
    val pm = a.getPrecisionModel
    // outside only: the band around the square, with the square as its hole
    val band = AtlasOverlayOp.buffer(a, 2, EndType.ROUND, SideType.OUTSIDE_ONLY, pm)
    assertEquals(1, band.asInstanceOf[Polygon].getNumInteriorRing)
    assertEquals(a.buffer(2).getArea - 100, band.getArea, 1e-6)
    // right side only, whatever the sign of the distance
    val line = reader.read("LINESTRING (0 0, 10 0)")
    assertEquals(new Envelope(0, 10, -2, 0), AtlasOverlayOp.buffer(line, 2, EndType.FLAT, SideType.RIGHT, pm).getEnvelopeInternal)
    assertThrows(classOf[NotSupportException], () => AtlasOverlayOp.buffer(line, 2, EndType.FLAT, SideType.OUTSIDE_ONLY, pm))

    // a rounded square of about 40 points, cut into its four quadrants by clipping
    val round = a.buffer(1)
    val pieces = new java.util.ArrayList[Geometry]()
    AtlasOverlayOp.splitGeometry(round, round.getEnvelopeInternal, pm, pieces, 20)
    assertEquals(4, pieces.size)
    assertEquals(round.getArea, pieces.stream().mapToDouble(_.getArea).sum, 1e-6)
    assertTrue(AtlasOverlayOp.clipEnvelope(a, b.getEnvelopeInternal, pm).equalsTopo(overlap))
  }

  @Test
  def arcOverlay(): Unit = {
    def arc(p1: Geometry, p2: Geometry, opCode: Int): Geometry =
      ArcOverlayOp.overlay(p1.asInstanceOf[Polygonal], p2.asInstanceOf[Polygonal], opCode, a.getPrecisionModel)

    assertTrue(arc(a, b, OverlayNG.INTERSECTION).equalsTopo(overlap))
    assertEquals(175.0, arc(a, b, OverlayNG.UNION).getArea, 1e-9)
    assertEquals(75.0, arc(a, b, OverlayNG.DIFFERENCE).getArea, 1e-9)
    // an empty Esri result comes back as null
    assertNull(arc(a, far, OverlayNG.INTERSECTION))
    assertEquals(50.0, arc(bowTie, a, OverlayNG.INTERSECTION).getArea, 1e-9)
    // rings that turn opposite ways: a counter-clockwise, the 5 x 2 box clockwise
    val square = reader.read("POLYGON((0 0, 4 0, 4 4, 0 4, 0 0))")
    val box = reader.read("POLYGON((2 1, 2 3, 7 3, 7 1, 2 1))")
    assertEquals(22.0, arc(square, box, OverlayNG.UNION).getArea, 1e-9)
  }
}
