/*
 * Checks GeometryDimension, which extracts the parts of one dimension from a geometry and picks
 * the highest-dimensional geometry from a set, looking inside nested collections.
 */
package com.garralin.atlas.data.vector.common.geom

import com.garralin.atlas.data.vector.common.wkt.WktUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.{GeometryFactory, MultiPolygon}

class GeometryDimensionTest {

  @Test
  def keepsOnlyPartsOfTheTargetDimension(): Unit = {
    val gf = new GeometryFactory()
    val mixed = WktUtils.read("GEOMETRYCOLLECTION (POLYGON ((0 0, 1 0, 1 1, 0 0)), " +
      "MULTIPOLYGON (((2 2, 3 2, 3 3, 2 2)), ((4 4, 5 4, 5 5, 4 4))), LINESTRING (0 0, 9 9), POINT (7 7))")
    val polygons = GeometryDimension.getTargetDimension(mixed, 2, gf)
    assertTrue(polygons.isInstanceOf[MultiPolygon])
    // The multipolygon's two parts are flattened in, so dimension 2 yields three polygons: the
    // loose one plus two.
    assertEquals(3, polygons.getNumGeometries)
    // A single matching part comes back as itself, a LINESTRING, not as a one-member multi
    // geometry.
    assertEquals("LINESTRING (0 0, 9 9)", WktUtils.write(GeometryDimension.getTargetDimension(mixed, 1, gf)))
    // A point has no parts of dimension 1, so the result is an empty geometry rather than null.
    assertTrue(GeometryDimension.getTargetDimension(WktUtils.read("POINT (1 1)"), 1, gf).isEmpty)
    assertEquals(2, GeometryDimension.getHighDimension(Seq(WktUtils.read("POINT (1 1)"),
      WktUtils.read("POLYGON ((0 0, 1 0, 1 1, 0 0))"))).getDimension)
    val nested = WktUtils.read("GEOMETRYCOLLECTION (POINT (1 1), GEOMETRYCOLLECTION (LINESTRING (0 0, 1 1), POLYGON ((0 0, 1 0, 1 1, 0 0))))")
    assertEquals("POLYGON ((0 0, 1 0, 1 1, 0 0))", WktUtils.write(GeometryDimension.getHighDimension(Seq(nested))))
  }
}
