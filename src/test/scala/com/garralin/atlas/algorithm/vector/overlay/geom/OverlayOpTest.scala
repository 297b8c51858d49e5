package com.garralin.atlas.algorithm.vector.overlay.geom

import org.junit.jupiter.api.Assertions.{assertEquals, assertNull, assertTrue}
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.{Geometry, Polygonal}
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

    // the recovery path repairs the bow-tie into its two triangles before overlaying
    val repaired = AtlasOverlayOp.intersection(bowTie, a)
    assertEquals(2, repaired.getNumGeometries)
    assertEquals(50.0, repaired.getArea, 1e-9)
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
  }
}
