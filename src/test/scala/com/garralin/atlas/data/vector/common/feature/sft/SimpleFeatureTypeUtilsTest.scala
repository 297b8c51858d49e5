/*
 * Checks schema helpers in SimpleFeatureTypeUtils: merging two feature types whose field names
 * clash, selecting and renaming fields, and working out one geometry descriptor and total extent
 * from several layers. The local sft helper puts a 4490 geometry first and gives each attribute a
 * length of 20, which the length assertion later relies on.
 */
package com.garralin.atlas.data.vector.common.feature.sft

import java.util

import com.garralin.atlas.common.error.VerificationException
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.vector.common.crs.{FIND_SRID, GET_CRS_EPSG}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.Envelope
import org.opengis.feature.simple.SimpleFeatureType

import scala.collection.JavaConverters._

class SimpleFeatureTypeUtilsTest {

  private def sft(name: String, geom: String, fields: (String, Class[_])*): SimpleFeatureType = {
    val ads = SimpleFeatureTypeUtils.createGeometryDescriptor(geom, new util.HashMap[AnyRef, AnyRef](), GET_CRS_EPSG(4490)) +:
      fields.map { case (f, c) => SimpleFeatureTypeUtils.createAttributeDescriptor(f, c, null, null, 20) }
    SimpleFeatureTypeUtils.createSimpleFeatureType(AtlasDataName("", name), ads, geom)
  }

  private def names(sft: SimpleFeatureType) = sft.getAttributeDescriptors.asScala.map(_.getLocalName)

  @Test
  def mergesTwoSchemasRenamingClashes(): Unit = {
    val left = sft("l", "geom", "id" -> classOf[Integer], "name" -> classOf[String])
    val right = sft("r", "the_geom", "name" -> classOf[String], "v" -> classOf[java.lang.Double])
    // Only the attribute clash is renamed, with name becoming name_1; the differing geometry names
    // geom and the_geom are not in the map.
    val renames = SimpleFeatureTypeUtils.getBRenameFieldMap(left, right)
    assertEquals(Some(Map("name" -> "name_1")), renames)

    // The merged type takes the given geometry name, shape, followed by the left type's attributes
    // and then the right type's.
    val (index, merged) = SimpleFeatureTypeUtils.combineNewSft(left, right, "shape", None, renames, "merged")
    assertEquals(Seq("shape", "id", "name", "name_1", "v"), names(merged))
    assertEquals("shape", merged.getGeomField)
    assertEquals(4490, FIND_SRID(merged.getCRS))
    // Each array lists, for every source field, its position in the merged type; -1 marks each
    // source's geometry field, so left's id goes to 1 and right's v goes to 4.
    assertArrayEquals(Array(-1, 1, 2), index.leftIndexes)
    assertArrayEquals(Array(-1, 3, 4), index.rightIndexes)
  }

  @Test
  def selectsAndRenamesFields(): Unit = {
    val schema = sft("s", "Geom", "ID" -> classOf[Integer], "Name" -> classOf[String])
    val ads = schema.getAttributeDescriptors.asScala
    // A ! prefix excludes a field and keeps the schema order, while a plain list returns the named
    // fields in the order asked; both match names case-insensitively.
    assertEquals(Seq("Geom", "ID"), SimpleFeatureTypeUtils.selectFields(Seq("!name"), ads).map(_.getLocalName))
    assertEquals(Seq("Name", "Geom"), SimpleFeatureTypeUtils.selectFields(Seq("name", "geom"), ads).map(_.getLocalName))
    assertThrows(classOf[VerificationException], () => SimpleFeatureTypeUtils.selectFields(Seq("nope"), ads))

    val renamed = SimpleFeatureTypeUtils.renameAttributeDescriptor(schema.getDescriptor("Name"), "title")
    assertEquals("title", renamed.getLocalName)
    assertEquals(classOf[String], renamed.getType.getBinding)
    // The length of 20 given by the helper survives the rename and comes back as the pair (20, 0).
    assertEquals((20, 0), SimpleFeatureTypeUtils.getStandardFieldLength(renamed))
    val geometry = SimpleFeatureTypeUtils.createSimpleFeatureType(AtlasDataName("", "g"),
      Seq(SimpleFeatureTypeUtils.renameAttributeDescriptor(schema.getGeometryDescriptor, "shape")), "shape")
    // Renaming the geometry descriptor keeps its CRS.
    assertEquals(4490, FIND_SRID(geometry.getCRS))
  }

  @Test
  def unionRangeOfSchemasWithAndWithoutBBox(): Unit = {
    def layer(epsg: Int, bbox: Envelope) = SimpleFeatureTypeUtils.createSimpleFeatureType(AtlasDataName("", "g" + epsg),
      Seq(SimpleFeatureTypeUtils.createGeometryDescriptor("geom", new util.HashMap[AnyRef, AnyRef](), GET_CRS_EPSG(epsg), bbox)), "geom")
    val noBox = layer(4490, new Envelope())
    val projected = layer(4547, new Envelope(500000, 510000, 3300000, 3310000))
    // the projected box, about 114.0-114.1°E and 29.8-29.9°N, is read in its own CRS
    val (_, range) = SimpleFeatureTypeUtils.distinctGeoDescriptor("geom", Seq(noBox, projected), Some("4490"), Array(""), None)
    assertEquals(114.0, range.getEnvelopeInternal.getMinX, 0.01)
    assertEquals(29.82, range.getEnvelopeInternal.getMinY, 0.01)
    val (descriptors, empty) = SimpleFeatureTypeUtils.distinctGeoDescriptor("geom", Seq(noBox), Some("4326"), Array(""), None)
    assertEquals(4326, FIND_SRID(descriptors.head.getCoordinateReferenceSystem))
    // With only an empty box, the descriptor still takes the requested 4326 and the range is
    // empty.
    assertTrue(empty.isEmpty)
  }
}
