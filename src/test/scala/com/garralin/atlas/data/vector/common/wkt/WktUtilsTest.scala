/*
 * Checks that a polygon with a hole survives a round trip through WKT text and through a byte
 * stream; JTS Geometry.equals compares coordinates exactly, so any rounding in the writer fails
 * here.
 */
package com.garralin.atlas.data.vector.common.wkt

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class WktUtilsTest {

  @Test
  def writesAndReadsBackThroughTextAndStreams(): Unit = {
    val polygon = WktUtils.read("POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 2 4, 4 4, 2 2))")
    assertEquals(polygon, WktUtils.read(WktUtils.write(polygon)))
    val out = new ByteArrayOutputStream()
    WktUtils.write(polygon, out)
    assertEquals(polygon, WktUtils.read(new ByteArrayInputStream(out.toByteArray)))
  }
}
