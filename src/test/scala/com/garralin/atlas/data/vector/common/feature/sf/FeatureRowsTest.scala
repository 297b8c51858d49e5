/*
 * Checks two feature operations on types built by the local sft helper. One groups features by a
 * field and merges each group. The other is Transform, which maps a row of one feature type onto
 * another by field name, casting values, filling gaps and reprojecting the geometry.
 */
package com.garralin.atlas.data.vector.common.feature.sf

import java.util

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.vector.common.crs.GET_CRS_EPSG
import com.garralin.atlas.data.vector.common.feature.sft.SimpleFeatureTypeUtils
import com.garralin.atlas.data.vector.common.wkt.WktUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.{Geometry, Point, PrecisionModel}
import org.opengis.feature.simple.SimpleFeatureType

import scala.collection.JavaConverters._

class FeatureRowsTest {

  /**
   * Fields whose class is a Geometry subtype become geometry descriptors in the given EPSG code,
   * and every other field becomes a plain attribute with -1 as its length. The type name embeds
   * the code, and the geometry field is named geom.
   */
  private def sft(epsg: Int, fields: (String, Class[_])*): SimpleFeatureType = {
    val ads = fields.map {
      case (name, c) if classOf[Geometry].isAssignableFrom(c) =>
        SimpleFeatureTypeUtils.createGeometryDescriptor(name, new util.HashMap[AnyRef, AnyRef](), GET_CRS_EPSG(epsg))
      case (name, c) => SimpleFeatureTypeUtils.createAttributeDescriptor(name, c, null, null, -1)
    }
    SimpleFeatureTypeUtils.createSimpleFeatureType(AtlasDataName("", "t" + epsg), ads, "geom")
  }

  @Test
  def groupsByFieldAndUnionsEachGroup(): Unit = {
    val parcels = sft(4490, "geom" -> classOf[Geometry], "name" -> classOf[String], "area" -> classOf[Integer])
    val builder = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(parcels)
    def feature(wkt: String, name: String, area: Int) =
      SimpleFeatureBuilderUtils.createSimpleFeature(builder, Array[Any](WktUtils.read(wkt), name, area), name + area)
    val features = Seq(
      feature("POLYGON ((0 0, 1 0, 1 1, 0 1, 0 0))", "a", 1),
      feature("POLYGON ((1 0, 2 0, 2 1, 1 1, 1 0))", "a", 2),
      feature("POLYGON ((5 5, 6 5, 6 6, 5 6, 5 5))", "b", 4))

    // Index 1 is the name field; group keys come back as JSON arrays of the grouping values, such
    // as ["a"].
    val grouped = SimpleFeatureUtils.groupByFields(features.iterator, Seq(1))
    assertEquals(Set("[\"a\"]", "[\"b\"]"), grouped.keySet.asScala.toSet)
    // Seq(2) names the area field to sum, so group a gets 1 + 2 = 3, and its two adjacent unit
    // squares merge into one polygon of area 2.
    val united = SimpleFeatureUtils.unionGroupedSf(grouped, new PrecisionModel(), Some(Seq(2)), 0).toMap

    val a = united("[\"a\"]")
    assertEquals(2.0, a.getDefaultGeometry.asInstanceOf[Geometry].getArea, 1e-9)
    assertEquals(1, a.getDefaultGeometry.asInstanceOf[Geometry].getNumGeometries)
    assertEquals(3, a.getAttribute("area"))
    assertEquals("a", a.getAttribute("name"))
    // A group of one feature is passed through as the same object, not rebuilt.
    assertSame(features(2), united("[\"b\"]"))
  }

  @Test
  def transformReordersFieldsFillsDefaultsAndReprojects(): Unit = {
    val origin = sft(4490, "geom" -> classOf[Geometry], "Name" -> classOf[String], "code" -> classOf[java.lang.Long],
      "Amount" -> classOf[java.math.BigDecimal])
    val target = sft(4547, "code" -> classOf[java.lang.Long], "name" -> classOf[String], "geom" -> classOf[Geometry],
      "count" -> classOf[Integer], "amount" -> classOf[Integer])
    // Target fields are matched to origin fields case-insensitively, such as Name to name and
    // Amount to amount, and come out in the target's own order.
    val transform = Transform.getTransform(origin, target)

    val row = transform.eval(Seq(WktUtils.read("POINT (114.5 30.5)"), "x", 7L, new java.math.BigDecimal("12.7")))
    assertEquals(Seq(7L, "x"), row.take(2).toSeq)
    // count has no origin field and gets 0; the BigDecimal 12.7 cast to the Integer amount field
    // becomes 12.
    assertEquals(0, row(3))
    assertEquals(12, row(4))
    val point = row(2).asInstanceOf[Point]
    assertEquals(548000, point.getX, 10)
    assertEquals(3375648, point.getY, 10)
    // The map keyed by position 1 replaces the "x" that would otherwise come from Name.
    assertEquals("y", transform.eval(Seq(null, "x", 7L, null), Map(1 -> "y"))(1))

    assertTrue(Transform.getTransform(origin, sft(4490, "geom" -> classOf[Geometry], "Name" -> classOf[String],
      "code" -> classOf[java.lang.Long], "Amount" -> classOf[java.math.BigDecimal])).isInstanceOf[NoTransform])
  }
}
