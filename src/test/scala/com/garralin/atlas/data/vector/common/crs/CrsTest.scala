/*
 * Checks the package-level CRS helpers: decoding EPSG codes longitude first, reading WKT text,
 * finding the code again from a CRS, building transforms and writing one-line WKT. Each test
 * starts from a code or a WKT string and asserts on the CRS or number that comes back, and the
 * tests share no state.
 */
package com.garralin.atlas.data.vector.common.crs

import com.garralin.atlas.common.error.{NotFoundException, NullException}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.opengis.referencing.crs.{GeographicCRS, ProjectedCRS}
import org.opengis.referencing.cs.AxisDirection

class CrsTest {

  @Test
  def decodesEpsgCodesLongitudeFirstAndFindsThemAgain(): Unit = {
    // Axis 0 pointing east is what longitude-first order means; a latitude-first decode would
    // report north here.
    Seq(4326, 4490, 4547).foreach(srid => {
      val crs = GET_CRS_EPSG(srid)
      assertEquals(AxisDirection.EAST, crs.getCoordinateSystem.getAxis(0).getDirection)
      assertEquals(srid, FIND_SRID(crs))
    })
    assertTrue(GET_CRS_EPSG(4490).isInstanceOf[GeographicCRS])
    assertTrue(GET_CRS_EPSG(4547).isInstanceOf[ProjectedCRS])
  }

  @Test
  def prjWktWithCgcsDatumGivesItsCode(): Unit = {
    // The PRJ strings carry no authority code, so WKT_TO_SRID has to reach 4490 and 4547 from the
    // definition alone.
    assertEquals(4490, WKT_TO_SRID(CrsTest.PRJ_4490))
    assertEquals("China_2000", GET_CRS_WKT(CrsTest.PRJ_4490).asInstanceOf[GeographicCRS].getDatum.getName.getCode)
    assertEquals(4547, WKT_TO_SRID(CrsTest.PRJ_4547))
  }

  @Test
  def transformsBetween4490And4547AndBack(): Unit = {
    val projected = new Array[Double](2)
    // The point at 114.5°E, 30.5°N lies 0.5° east of the 114°E central meridian, about 48 km at
    // that latitude, so its easting is near 500000 + 48000 = 548000.
    GET_TRANSFORM(GET_CRS_EPSG(4490), GET_CRS_EPSG(4547)).transform(Array(114.5, 30.5), 0, projected, 0, 1)
    assertEquals(548000, projected(0), 10)
    assertEquals(3375648, projected(1), 10)
    val back = new Array[Double](2)
    GET_TRANSFORM(GET_CRS_EPSG(4547), GET_CRS_EPSG(4490)).transform(projected, 0, back, 0, 1)
    assertArrayEquals(Array(114.5, 30.5), back, 1e-9)
  }

  @Test
  def lineWktIsOneLineAndResolvesBack(): Unit = {
    val wkt = GET_CRS_EPSG(4547).toLineWKT
    assertFalse(wkt.contains("\n"))
    assertTrue(wkt.startsWith("PROJCS[\"CGCS2000 / 3-degree Gauss-Kruger CM 114E\","))
    assertEquals(4547, WKT_TO_SRID(wkt))
  }

  @Test
  def missingCodesAndTextRaiseOwnExceptions(): Unit = {
    // An unknown code, and an srid of 0 with empty text, both end in NotFoundException, while
    // empty WKT given to GET_CRS_WKT is a NullException.
    assertThrows(classOf[NotFoundException], () => GET_CRS_EPSG(-1))
    assertThrows(classOf[NotFoundException], () => SRID_WKT_TO_CRS(0, ""))
    assertThrows(classOf[NullException], () => GET_CRS_WKT(""))
  }
}

object CrsTest {
  val PRJ_4490: String = "GEOGCS[\"GCS_China_Geodetic_Coordinate_System_2000\",DATUM[\"CGCS_2000\"," +
    "SPHEROID[\"CGCS2000\",6378137.0,298.257222101]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]"

  val PRJ_4547: String = "PROJCS[\"CGCS2000_3_Degree_GK_CM_114E\"," + PRJ_4490 + ",PROJECTION[\"Gauss_Kruger\"]," +
    "PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",114.0]," +
    "PARAMETER[\"Scale_Factor\",1.0],PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]"
}
