/*
 * Exercises the DataManager registry, where a dataset is keyed by its name together with its
 * labels. Two GeoJSON loads under one name but different labels are related father to child, then
 * renamed and unregistered, with checks on how the relation edges follow. A second test reads the
 * CRS, fields, default geometry and boundary of a dataset loaded without labels.
 */
package com.garralin.atlas.dataset.common.manager

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.vector.common.wkt.WktUtils
import com.garralin.atlas.data.vector.geojson.GeoJsonFixture
import com.garralin.atlas.common.error.NotFoundException
import org.junit.jupiter.api.Assertions.{assertEquals, assertNotSame, assertNull, assertSame, assertThrows, assertTrue}
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.Envelope
import org.opengis.feature.simple.SimpleFeature

class DataManagerTest {

  /**
   * Returns the first element of DataManager.get; the tests expect null when no dataset matches
   * the name and labels.
   */
  private def get(name: AtlasDataName, labels: Map[String, String]) =
    DataManager.get[Envelope, String, SimpleFeature](name, Some(labels))._1

  @Test
  def registerRenameUnregister(): Unit = {
    val name = AtlasDataName("registry", "roads")
    val a = GeoJsonFixture.load(name, Map("v" -> "a"))
    // Loading the same name with other labels adds a second entry instead of replacing the first.
    val b = GeoJsonFixture.load(name, Map("v" -> "b"))
    assertNotSame(a, b)
    assertSame(a, get(name, Map("v" -> "a")))
    assertSame(b, get(name, Map("v" -> "b")))
    // the edge runs from father a to child b; both ends must resolve
    val (va, vb, on) = (Some(Map("v" -> "a")), Some(Map("v" -> "b")), Some(Map("on" -> "code")))
    DataManager.addRelation(name, va, name, vb, on)
    assertEquals(on, DataManager.getDataRelation(name, va, name, vb))
    // Edges are directed: asking from child to father finds nothing.
    assertEquals(None, DataManager.getDataRelation(name, vb, name, va))
    // A father given without labels makes addRelation throw NotFoundException.
    assertThrows(classOf[NotFoundException], () => DataManager.addRelation(name, None, name, vb, None))
    val (tagA, tagB) = (DataManager.getDataTag(name, va), DataManager.getDataTag(name, vb))
    assertEquals(Seq(tagA), DataManager.getPreDataTag(name, vb))
    assertEquals(Seq(tagB), DataManager.getBehDataTag(name, va))
    assertEquals(Seq(AtlasDataTagPair(tagA, tagB, on)), DataManager.getAllDataRelation(name, va))

    val newName = AtlasDataName("registry", "streets")
    // Only the dataset labelled v=a is renamed; b stays under the old name.
    DataManager.rename(name, va, newName)
    assertSame(a, get(newName, Map("v" -> "a")))
    assertEquals(newName, a.getDataName)
    assertNull(get(name, Map("v" -> "a")))
    // labels that match nothing leave the registry as it is
    DataManager.rename(name, va, AtlasDataName("registry", "lanes"))
    assertNull(get(AtlasDataName("registry", "lanes"), Map("v" -> "a")))
    // the edge follows the renamed father
    assertEquals(on, DataManager.getDataRelation(newName, va, name, vb))
    // After the rename, the child's predecessor is the father's tag under the new name.
    assertEquals(Seq(DataManager.getDataTag(newName, va)), DataManager.getPreDataTag(name, vb))

    DataManager.unregister(newName, va)
    assertNull(get(newName, Map("v" -> "a")))
    // Unregistering the father also removes its edge, so the child has no relations left.
    assertEquals(Nil, DataManager.getAllDataRelation(name, vb))
    // Called without labels, this removes the remaining entry under the name, the one labelled
    // v=b.
    DataManager.unregister(name, None)
    assertNull(get(name, Map("v" -> "b")))
  }

  @Test
  def metadata(): Unit = {
    val name = AtlasDataName("registry", "metadata")
    GeoJsonFixture.load(name)
    // loaded without labels: the store's data type joins the registered labels
    val tag = AtlasDataTag(name, None)
    assertEquals("4490", DataManager.getCrsString(tag))
    // Fields are listed in schema order, with the geometry first.
    assertEquals(Seq("geometry", "name", "kind", "code"), DataManager.getFieldInfo(tag).map(_.fieldName).toSeq)
    assertEquals("Integer", DataManager.getFieldInfo(tag).last.fieldType)
    assertEquals("geometry", DataManager.getDefaultGeomField(tag))
    val boundary = WktUtils.read(DataManager.getBoundary(tag)).getEnvelopeInternal
    // The message shows the actual boundary when the comparison fails.
    assertTrue(boundary.equals(new Envelope(116.0, 116.6, 39.8, 40.2)), boundary.toString)
    // Unregisters the fixture so the name is free again in the registry.
    DataManager.unregister(name, None)
  }
}
