/*
 * Checks CrsUtils on a geographic CRS (4490) and a projected one (4547): matching CRSs by
 * definition, turning metres into CRS units, choosing precision models and deriving the encode
 * boundary. Each assertion pins one numeric rule, so a change to a factor or a setting shows up
 * here.
 */
package com.garralin.atlas.data.vector.common.crs

import com.garralin.atlas.common.error.NotEqualException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.Envelope

class CrsUtilsTest {

  @Test
  def matchesCrsByDefinitionNotByText(): Unit = {
    assertTrue(CrsUtils.compareCrs(GET_CRS_EPSG(4490), GET_CRS_WKT(CrsTest.PRJ_4490)))
    assertTrue(CrsUtils.compareCrs(GET_CRS_EPSG(4547), GET_CRS_WKT(CrsTest.PRJ_4547)))
    assertFalse(CrsUtils.compareCrs(GET_CRS_EPSG(4490), GET_CRS_EPSG(4326)))
    assertThrows(classOf[NotEqualException], () => CrsUtils.verifyCRS(GET_CRS_EPSG(4490), GET_CRS_EPSG(4547)))
  }

  @Test
  def convertsMetresToCrsUnits(): Unit = {
    // The values imply a flat 1 / 0.009 ≈ 111111 m per degree: 1000 m gives 0.009°, 1e6 m² gives
    // 0.009² = 8.1e-5, and on the projected CRS 0.5° gives 0.5 × 111111.1 = 55555.56 m, while
    // metres pass through unchanged.
    assertEquals(0.009, CrsUtils.getCRSRoughDistancebyMeter(1000, GET_CRS_EPSG(4490)), 1e-12)
    assertEquals(1000, CrsUtils.getCRSRoughDistancebyMeter(1000, GET_CRS_EPSG(4547)))
    assertEquals(8.1e-5, CrsUtils.getCRSRoughDistanceBySqMeter(1e6, GET_CRS_EPSG(4490)), 1e-15)
    assertEquals(55555.56, CrsUtils.getCRSRoughDistanceByDegree(0.5, GET_CRS_EPSG(4547)), 0.01)
    // 1000 m due east at 30°N on the CGCS2000 ellipsoid is about 0.01036°
    assertEquals(0.01036, CrsUtils.getDistanceFromMeters(GET_CRS_EPSG(4490), 114, 30, 1000), 1e-5)
  }

  @Test
  def picksPrecisionModelsByCrsKind(): Unit = {
    assertEquals(1e12, CrsUtils.getPrecisionModel(GET_CRS_EPSG(4490)).getScale)
    assertEquals(1e6, CrsUtils.getPrecisionModel(GET_CRS_EPSG(4547)).getScale)
    // atlas.data.vector.precision.meter is 0.001 in the bundled settings
    assertEquals(1 / 9e-9, CrsUtils.getResultPrecisionModel(GET_CRS_EPSG(4490)).getScale, 1)
    // With 0.001 m as the result precision, the geographic scale is 1 / (0.001 × 0.009 / 1000) = 1
    // / 9e-9 and the projected scale is 1 / 0.001 = 1000.
    assertEquals(1000, CrsUtils.getResultPrecisionModel(GET_CRS_EPSG(4547)).getScale, 1e-9)
  }

  @Test
  def encodeBoundaryOfGeographicAndProjectedCrs(): Unit = {
    assertEquals(CrsUtils.STANDARD_ENCODE_BOUNDARY, CrsUtils.getEncodeBoundary(GET_CRS_EPSG(4490)))
    // a square of half side ceil(pi * 6378137) around the projected centre (114°E, 0°) = (500000, 0)
    val expected = new Envelope(500000 - 20037509, 500000 + 20037509, -20037509, 20037509)
    assertEquals(expected, CrsUtils.getEncodeBoundary(GET_CRS_EPSG(4547)))
    // a projection no EPSG code matches keeps its own parameters
    val custom = GET_CRS_WKT(CrsTest.PRJ_4547.replace("114.0", "114.3").replace("500000.0", "400000.0"))
    // -1 is FIND_SRID's answer when no code matches; the expected box is then centred on the
    // custom false easting of 400000 rather than 500000.
    assertEquals(-1, FIND_SRID(custom))
    assertEquals(new Envelope(400000 - 20037509, 400000 + 20037509, -20037509, 20037509),
      CrsUtils.getEncodeBoundary(custom))
  }
}
