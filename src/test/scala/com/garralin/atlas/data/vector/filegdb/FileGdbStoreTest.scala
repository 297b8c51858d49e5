/*
 * Reads the sample File Geodatabase through the registry and compares each layer with its GeoJSON
 * source. It covers loading by layer name, with a CQL filter, all layers at once, after a copy to
 * shapefile, with a deleted row, and bad paths. load registers a fixed name and unregisters it
 * after reading, so every call can reuse that name.
 */
package com.garralin.atlas.data.vector.filegdb

import java.io.{File, RandomAccessFile}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.text.SimpleDateFormat

import com.garralin.atlas.common.error.{NotFoundException, NotMatchException}
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.storage.AtlasDataParams
import com.garralin.atlas.data.vector.common.crs.FIND_SRID
import com.garralin.atlas.data.vector.standalone.common.api.VectorStandaloneDataApi
import com.garralin.atlas.dataset.common.manager.DataManager
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.dataset.vector.standalone.VectorStandaloneDataSet
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.{Envelope, Geometry}
import org.opengis.feature.simple.SimpleFeature

// sample.gdb was made by ogr2ogr from the GeoJSON files next to it (README, "File Geodatabase").
class FileGdbStoreTest {
  private val root = new File("src/test/resources/filegdb").getAbsolutePath

  private def url(path: String) = Map(AtlasDataParams.DATA_URL -> s"$root/$path")

  // Loads into the registry and returns the features and the EPSG code of the loaded schema.
  private def load(format: String, params: Map[String, String]): (Seq[SimpleFeature], Int) = {
    val name = AtlasDataName("gdb", "test")
    VectorStandaloneDataApi.loadVectorData(name, None, format, params)
    // The partitions are read and flattened, and the schema's CRS is turned back into a code,
    // before unregister removes the name.
    val dataSet = DataManager.get[Envelope, String, SimpleFeature](name, None)._1
      .asInstanceOf[VectorStandaloneDataSet[Envelope, String, SimpleFeature]]
    val features = dataSet.getAtlasData.asInstanceOf[Array[Iterator[SimpleFeature]]].flatMap(_.toSeq).toSeq
    val srid = FIND_SRID(dataSet.getAtlasSchema.asInstanceOf[AtlasVectorSchema].getSimpleFeatureType.getCoordinateReferenceSystem)
    DataManager.unregister(name, None)
    (features, srid)
  }

  // The layer's features as written in its source GeoJSON, read through the inline GeoJSON store.
  private def source(layer: String): Seq[SimpleFeature] = load("geojson", Map(AtlasDataParams.DATA_URL ->
    ("clob:" + new String(Files.readAllBytes(new File(s"$root/geojson/$layer.geojson").toPath), StandardCharsets.UTF_8))))._1

  // Same values as the source: text, integer, double (null kept), date, and coordinates (lines with Z).
  private def assertSameAsSource(layer: String, features: Seq[SimpleFeature]): Unit = {
    // Features are compared in pairs in load order, so both readers must return rows in the same
    // order.
    val expected = source(layer)
    assertEquals(expected.size, features.size)
    val day = new SimpleDateFormat("yyyy-MM-dd")
    expected.zip(features).foreach { case (e, f) =>
      Seq("name", "code", "value").foreach(field => assertEquals(e.getAttribute(field), f.getAttribute(field)))
      // The source holds the day as text, so the loaded date is formatted as yyyy-MM-dd before
      // comparing.
      assertEquals(e.getAttribute("day"), day.format(f.getAttribute("day")))
      val (eg, fg) = (e.getDefaultGeometry.asInstanceOf[Geometry], f.getDefaultGeometry.asInstanceOf[Geometry])
      assertEquals((eg.getNumGeometries, eg.getNumPoints), (fg.getNumGeometries, fg.getNumPoints))
      // norm puts rings and parts into a fixed order so the coordinates line up; for 2D parts getZ
      // is NaN on both sides, which JUnit's delta comparison treats as equal.
      eg.norm.getCoordinates.zip(fg.norm.getCoordinates).foreach { case (c, d) =>
        assertEquals(c.x, d.x, 1e-8)
        assertEquals(c.y, d.y, 1e-8)
        assertEquals(c.getZ, d.getZ, 1e-8)
      }
    }
  }

  @Test
  def loadLayerByNameAndWithCql(): Unit = {
    val (polygons, srid) = load("filegdb", url("sample.gdb/polygons"))
    assertEquals(4490, srid)
    assertSameAsSource("polygons", polygons)
    // The first polygon has a hole, which must survive the read.
    assertEquals(1, polygons.head.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Polygon].getNumInteriorRing)

    // Loaded field names are lower case.
    val cql = "code > 101 AND BBOX(shape, 115, 38.5, 118, 40)"
    // The CQL refers to the geometry as shape, the name the reader gives the geometry field; one
    // point passes both the code filter and the box.
    val (points, _) = load("filegdb", url("sample.gdb/points") + (AtlasVectorSchema.SCHEMA_FILTER_CQL -> cql))
    assertEquals(Seq("天津站"), points.map(_.getAttribute("name")))
    assertEquals(null, points.head.getAttribute("value"))
  }

  @Test
  def loadAllLayers(): Unit = {
    val (features, _) = load("filegdb", url("sample.gdb/*"))
    // IDs carry the layer name as their third part when split on _ or ., which gives the per-layer
    // counts.
    assertEquals(Map("points" -> 3, "lines" -> 2, "polygons" -> 2),
      features.groupBy(_.getID.split("[_.]")(2)).mapValues(_.size))
    // Filtering on _lines. keeps that layer's rows in order for the pairwise check.
    assertSameAsSource("lines", features.filter(_.getID.contains("_lines.")))
  }

  @Test
  def copyLayerToShapefile(): Unit = {
    val out = Files.createTempDirectory("gdb2shp").toFile
    VectorStandaloneDataApi.transformData("filegdb", url("sample.gdb/polygons"),
      "shapefile", Map(AtlasDataParams.DATA_URL -> s"$out/copy/polygons"))
    // Reloading the shapefile shows that the CRS and values survive the copy.
    val (features, srid) = load("shapefile", Map(AtlasDataParams.DATA_URL -> s"$out/copy/polygons"))
    assertEquals(4490, srid)
    assertSameAsSource("polygons", features)
  }

  // Deleting a row zeroes its offset in the gdbtablx file (as GDAL does); the slot stays.
  @Test
  def deletedRowIsSkipped(): Unit = {
    val copy = Files.createTempDirectory("gdbdel").toFile
    // The row is deleted in a copy, so the shared sample stays unchanged for the other tests.
    FileUtils.copyDirectory(new File(s"$root/sample.gdb"), new File(copy, "del.gdb"))
    val tablx = new RandomAccessFile(new File(copy, "del.gdb/a00000009.gdbtablx"), "rw")
    // Five zero bytes at offset 16 + 5 blank the entry that, by the assertions below, belongs to
    // objectid 2; rows 1 and 3 keep their ids.
    tablx.seek(16 + 5)
    tablx.write(new Array[Byte](5))
    tablx.close()
    val (points, _) = load("filegdb", Map(AtlasDataParams.DATA_URL -> s"$copy/del.gdb/points"))
    assertEquals(Seq("北京站", "石家庄站"), points.map(_.getAttribute("name")))
    assertEquals(Seq(1, 3), points.map(_.getAttribute("objectid")))
  }

  @Test
  def missingLayerAndFolderWithoutGdbSuffix(): Unit = {
    assertThrows(classOf[NotFoundException], () => load("filegdb", url("sample.gdb/roads")))
    assertThrows(classOf[NotMatchException], () => load("filegdb", url("geojson/points")))
  }
}
