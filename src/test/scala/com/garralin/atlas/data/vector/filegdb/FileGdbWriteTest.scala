/*
 * Writes the polygons test layer into geodatabases and checks the result through a fresh load.
 * Before each test, makeData writes that layer as a shapefile under a new temporary root. save
 * loads the shapefile and saves it to a layer path, and assertWritten loads that layer again and
 * checks its fields, CRS, count and rows. The tests cover create, append and overwrite, a copy
 * through transformData, and refused paths.
 */
package com.garralin.atlas.data.vector.filegdb

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.util.concurrent.atomic.AtomicInteger

import com.garralin.atlas.common.error.{ExistException, NotMatchException, NotSupportException}
import com.garralin.atlas.data.common.data.{AtlasDataHub, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.storage.{AtlasDataParams, AtlasStorageInfo}
import com.garralin.atlas.data.vector.common.crs.FIND_SRID
import com.garralin.atlas.data.vector.filegdb.datastore.FileGdbAtlasDataStore.FILEGDB_STORAGE_FORMAT
import com.garralin.atlas.data.vector.shapefile.ShapeFileTestData.{POLYGONS, writeLayer}
import com.garralin.atlas.data.vector.shapefile.datastore.ShapeFileAtlasDataStore.SHAPE_STORAGE_FORMAT
import com.garralin.atlas.data.vector.standalone.common.api.VectorStandaloneDataApi
import com.garralin.atlas.dataset.common.manager.DataManager
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.api.{BeforeEach, Test}
import org.locationtech.jts.geom.{Envelope, Geometry}
import org.locationtech.jts.io.WKTReader
import org.opengis.feature.simple.SimpleFeature

/**
 * Saves and copies a shapefile layer into a geodatabase through GDAL, then reads the geodatabase
 * back with the project's own FileGDB reader.
 */
class FileGdbWriteTest {
  /**
   * JUnit fills this with a new directory for each test, so every test starts with no geodatabase.
   */
  @TempDir var root: Path = _
  /**
   * The same labels go with every load, save and get here.
   */
  private val vector = Some(Map(DataManager.DATA_TYPE -> DataManager.DataType.VECTOR))

  @BeforeEach def makeData(): Unit = writeLayer(new File(root.toFile, "data"), "polygons", POLYGONS, StandardCharsets.UTF_8)

  private def url(path: String) = Map(AtlasDataParams.DATA_URL -> new File(root.toFile, path).getPath)

  private def load(format: String, path: String): AtlasDataName = {
    // Names come from a counter shared by all instances, so each load registers a new name; none
    // of them is unregistered.
    val name = AtlasDataName("gdb", s"write_${FileGdbWriteTest.names.incrementAndGet()}")
    VectorStandaloneDataApi.loadVectorData(name, vector, format, url(path))
    name
  }

  private def save(path: String, params: Map[String, String] = Map()): Unit =
    // Each save first loads the shapefile again under a new name, then saves it with the given
    // extra params.
    VectorStandaloneDataApi.saveVectorData(load(SHAPE_STORAGE_FORMAT, "data/polygons"), vector, FILEGDB_STORAGE_FORMAT, url(path) ++ params)

  /** The layer read back holds each source row `copies` times, with its fields, CRS and coordinates. */
  private def assertWritten(path: String, copies: Int): Unit = {
    val dataSet = DataManager.get[Envelope, String, SimpleFeature](load(FILEGDB_STORAGE_FORMAT, path), vector)._1
    val schema = dataSet.getAtlasSchema.asInstanceOf[AtlasVectorSchema]
    assertEquals(Seq(classOf[String], classOf[Integer], classOf[java.lang.Double], classOf[java.util.Date]),
      Seq("name", "code", "area", "day").map(schema.getDescriptor(_).getType.getBinding))
    assertEquals(4490, FIND_SRID(schema.getCoordinateReferenceSystem))
    val features = dataSet.getAtlasData.asInstanceOf[Array[Iterator[SimpleFeature]]].flatMap(_.toSeq)
    assertEquals(POLYGONS.size * copies, features.length)
    val days = new SimpleDateFormat("yyyy-MM-dd")
    POLYGONS.foreach(row => {
      // Rows are matched by code, not by order, and each code must appear exactly copies times.
      val same = features.filter(_.getAttribute("code") == Integer.valueOf(row.code))
      assertEquals(copies, same.length)
      assertEquals(row.name, same.head.getAttribute("name"))
      assertEquals(row.area, same.head.getAttribute("area").asInstanceOf[Double], 1e-9)
      assertEquals(row.day, days.format(same.head.getAttribute("day")))
      val geometry = same.head.getDefaultGeometry.asInstanceOf[Geometry]
      // norm on both sides lets rings that start at another vertex or run the other way still
      // compare equal within 1e-9; the text of the read geometry is the failure message.
      assertTrue(new WKTReader().read(row.wkt).norm().equalsExact(geometry.norm(), 1e-9), geometry.toText)
    })
  }

  @Test def saveCreateAppendOverwrite(): Unit = {
    save("out.gdb/polys")
    assertWritten("out.gdb/polys", 1)
    save("out.gdb/polys", Map(AtlasStorageInfo.STORAGE_IS_APPEND -> "true"))
    // Append adds the rows again, so each code appears twice.
    assertWritten("out.gdb/polys", 2)
    // Without append the layer is replaced, which the count of 1 after the refusal confirms.
    save("out.gdb/polys")
    // a name that differs only in case is the same layer: refused without write force
    assertThrows(classOf[ExistException], () => save("out.gdb/POLYS", Map(AtlasStorageInfo.STORAGE_WRITE_FORCE -> "false")))
    assertWritten("out.gdb/polys", 1)
  }

  @Test def transformShapefileIntoGdb(): Unit = {
    VectorStandaloneDataApi.transformData(SHAPE_STORAGE_FORMAT, url("data/polygons"), FILEGDB_STORAGE_FORMAT, url("out.gdb/copy"))
    assertWritten("out.gdb/copy", 1)
  }

  @Test def refusals(): Unit = {
    assertThrows(classOf[NotMatchException], () => save("out/polys"))
    // The data pattern token is not accepted as a layer name when saving.
    assertThrows(classOf[NotSupportException], () => save(s"out.gdb/${AtlasDataParams.DATA_PATTERN}"))
    // a layer of a geodatabase that does not exist is not deleted
    val params = AtlasDataParams(Map(AtlasDataStore.DATA_STORE_FORMAT -> FILEGDB_STORAGE_FORMAT))
    // extractUrlParams splits the URL into the layer name and the params left over for the
    // connection.
    val (name, rest) = params.extractUrlParams(url("none.gdb/polys"))
    val store = AtlasDataHub.getAtlasDataStore(Map(AtlasDataStore.DATA_STORE_FORMAT -> FILEGDB_STORAGE_FORMAT))
    store.connection(params.extractConnectParams(rest))
    // none.gdb was never written, so deleteSchema reports false instead of throwing.
    assertFalse(store.getStorageInfo().deleteSchema(name))
  }
}

object FileGdbWriteTest {
  /**
   * Kept in the object because JUnit makes a new instance per test, and the names must not repeat
   * across tests.
   */
  private val names = new AtomicInteger()
}
