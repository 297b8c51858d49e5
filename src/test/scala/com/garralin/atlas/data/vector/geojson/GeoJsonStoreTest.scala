/*
 * Loads the fixture collection through both the clob and blob URL forms and checks IDs, field
 * names, values and geometries. It then checks that an unknown prefix and a save to GeoJSON are
 * both refused.
 */
package com.garralin.atlas.data.vector.geojson

import com.garralin.atlas.common.error.{NotImplementedException, NotMatchException}
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.storage.AtlasDataParams
import com.garralin.atlas.data.vector.standalone.common.api.VectorStandaloneDataApi
import com.garralin.atlas.dataset.common.manager.DataManager
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.{Geometry, Point}

class GeoJsonStoreTest {

  @Test
  def loadBothCoders(): Unit = {
    Seq(GeoJsonFixture.clobUrl, GeoJsonFixture.blobUrl).foreach(url => {
      // The first four characters, clob or blob, keep the two names apart.
      val name = AtlasDataName("geojson", url.substring(0, 4))
      val features = GeoJsonFixture.features(GeoJsonFixture.load(name, url = url))
      assertEquals(Seq("p1", "p2", "p3", "a1", "a2"), features.map(_.getID))
      // The source key Name is read as name.
      assertEquals("天安门", features.head.getAttribute("name"))
      assertEquals(4, features(3).getAttribute("code"))
      assertEquals(null, features(4).getAttribute("code"))
      assertEquals(116.1, features.head.getDefaultGeometry.asInstanceOf[Point].getX)
      // Polygon a1 spans 0.4 by 0.3 degrees, giving an area of 0.12.
      assertEquals(0.12, features(3).getDefaultGeometry.asInstanceOf[Geometry].getArea, 1e-9)
      // Removing the name leaves the registry without this data for the later tests.
      DataManager.unregister(name, None)
    })
  }

  @Test
  def refusals(): Unit = {
    // An xlob: prefix matches neither coder, so the load fails with NotMatchException.
    val params = Map(AtlasDataParams.DATA_URL -> ("xlob:" + GeoJsonFixture.json))
    assertThrows(classOf[NotMatchException],
      () => VectorStandaloneDataApi.loadVectorData(AtlasDataName("geojson", "x"), None, "geojson", params))

    val name = AtlasDataName("geojson", "save")
    GeoJsonFixture.load(name)
    assertThrows(classOf[NotImplementedException], () => VectorStandaloneDataApi.saveVectorData(name, None,
      "geojson", Map(AtlasDataParams.DATA_URL -> GeoJsonFixture.clobUrl)))
    // The saved-to name is removed here as well, since the failed save leaves it registered.
    DataManager.unregister(name, None)
  }
}
