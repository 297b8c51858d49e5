/*
 * Drives the shapefile store end to end through VectorStandaloneDataApi, using layers that
 * ShapeFileTestData writes into a fresh JUnit temp folder before each test. The load helper
 * registers each read under a new name, drains the partition iterators into vectors and puts fresh
 * iterators back, so the same dataset can later be saved or inspected. Saved output is checked by
 * loading it back with load, by reading raw bytes of the shp, shx and cpg files, and through the
 * count and range statistics the save leaves on the dataset. Transform tests watch RunningTaskInfo
 * from outside and stop a copy whose tasks are held in an executor queue.
 */
package com.garralin.atlas.data.vector.shapefile

import java.io.File
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.charset.{Charset, StandardCharsets}
import java.nio.file.{Files, Path}
import java.util.concurrent.{CountDownLatch, ExecutionException, Executors, TimeUnit}

import com.garralin.atlas.common.error.{CancelOpException, ExistException, NotFoundException, NotImplementedException, NotSupportException}
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.storage.{AtlasDataParams, AtlasStorageInfo}
import com.garralin.atlas.data.storage.filesystem.fs.FsStorage
import com.garralin.atlas.data.vector.shapefile.common.shp.ShpHeader
import com.garralin.atlas.data.vector.serialization.common.GeometryType
import com.garralin.atlas.data.vector.shapefile.ShapeFileTestData._
import com.garralin.atlas.data.vector.shapefile.datastore.ShapeFileAtlasDataStore.SHAPE_STORAGE_FORMAT
import com.garralin.atlas.data.vector.standalone.common.api.VectorStandaloneDataApi
import com.garralin.atlas.dataset.common.manager.{AtlasDataTag, DataManager}
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.dataset.vector.standalone.VectorStandaloneDataSet
import com.garralin.atlas.dataset.vector.standalone.runnable.RunningTaskInfo
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorStatistic.RichAtlasVectorStatistic
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.api.{BeforeEach, Test}
import org.locationtech.jts.geom.{Envelope, Geometry}
import org.opengis.feature.simple.SimpleFeature

class ShapeFileStoreTest {
  /**
   * JUnit injects a new folder before each test, so each test's layers and outputs are kept apart.
   */
  @TempDir var root: Path = _
  /**
   * Marks a load as vector data; it is passed as the labels of every load and tag lookup.
   */
  private val vector = Map(DataManager.DATA_TYPE -> DataManager.DataType.VECTOR)

  /**
   * Runs before each test, so each test starts with the points, lines and polygons layers under
   * root/data.
   */
  @BeforeEach def makeData(): Unit = {
    val data = new File(root.toFile, "data")
    writeLayer(data, "points", POINTS, StandardCharsets.UTF_8)
    writeLayer(data, "lines", LINES, StandardCharsets.UTF_8)
    writeLayer(data, "polygons", POLYGONS, StandardCharsets.UTF_8)
  }

  private def url(path: String) = Map(AtlasDataParams.DATA_URL -> new File(root.toFile, path).getPath)

  /**
   * Looks the dataset up by name alone and keeps the first element of the pair DataManager.get
   * returns.
   */
  private def dataSet(name: AtlasDataName) = DataManager.get[Envelope, String, SimpleFeature](name, None)._1
    .asInstanceOf[VectorStandaloneDataSet[Envelope, String, SimpleFeature]]

  /** Loads under a fresh name and returns the name and the features, leaving the dataset readable. */
  private def load(path: String, params: Map[String, String] = Map()): (AtlasDataName, Seq[SimpleFeature]) = {
    // The shared counter gives each load a name of its own, so repeated loads of one path never
    // clash in the registry.
    val name = AtlasDataName("", s"shp_test_${ShapeFileStoreTest.names.incrementAndGet()}")
    VectorStandaloneDataApi.loadVectorData(name, Some(vector), SHAPE_STORAGE_FORMAT, url(path) ++ params)
    // The iterators can be read only once, so they are copied into vectors here and replaced with
    // new iterators on the next line, which keeps the dataset readable for a later save or
    // statistic.
    val parts = dataSet(name).getAtlasData.asInstanceOf[Array[Iterator[SimpleFeature]]].map(_.toVector)
    dataSet(name).setAtlasData(parts.map(_.iterator))
    (name, parts.flatten.toSeq)
  }

  /**
   * getAttribute returns an Object, so the code is compared as a boxed Integer; if no feature has
   * the code, .get throws NoSuchElementException.
   */
  private def byCode(features: Seq[SimpleFeature], code: Int): SimpleFeature =
    features.find(_.getAttribute("code") == Integer.valueOf(code)).get

  @Test def loadWholeFolderOneLayerFilterColumnsAndEpsg(): Unit = {
    // The folder glob reads all three layers into one dataset: 3 points + 2 lines + 2 polygons = 7
    // features.
    val (_, all) = load("data/*")
    assertEquals(POINTS.size + LINES.size + POLYGONS.size, all.size)
    // A folder name with capital letters must resolve too; it holds only the 3 points.
    writeLayer(new File(root.toFile, "Upper"), "points", POINTS, StandardCharsets.UTF_8)
    assertEquals(POINTS.size, load("Upper/*")._2.size)
    // Code 6 is the lake: a 10 by 10 outer ring (area 100) minus a 2 by 2 hole (area 4) gives 96,
    // the same value as its area field.
    val lake = byCode(all, 6)
    assertEquals("湖泊", lake.getAttribute("name"))
    assertEquals(96.0, lake.getAttribute("area").asInstanceOf[Double], 1e-9)
    assertEquals(96.0, lake.getDefaultGeometry.asInstanceOf[Geometry].getArea, 1e-9)
    // The date field must come back as the same Date as "2024-06-07" parsed at midnight in the
    // default time zone.
    assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-06-07"), lake.getAttribute("day"))

    val (points, pointFeatures) = load("data/points")
    assertEquals(3, pointFeatures.size)
    // writeLayer stores the layers in EPSG:4490, and that code is reported as the CRS string.
    assertEquals("4490", DataManager.getCrsString(AtlasDataTag(points, Some(vector))))

    assertEquals(Seq(2), load("data/points", Map(AtlasVectorSchema.SCHEMA_FILTER_CQL -> "code = 2"))._2
      .map(_.getAttribute("code")))
    // BBOX over x 110..118 and y 20..40 keeps Beijing (116.4, 39.9) and Guangzhou (113.3, 23.1)
    // and drops Shanghai, whose x of 121.5 lies beyond 118.
    assertEquals(Set(1, 3), load("data/points", Map(AtlasVectorSchema.SCHEMA_FILTER_CQL -> "BBOX(shape, 110, 20, 118, 40)"))._2
      .map(_.getAttribute("code").asInstanceOf[Integer].toInt).toSet)

    // Selecting only shape and name drops code from the features, so getProperty returns null
    // while the geometry stays.
    val selected = load("data/points", Map(AtlasVectorSchema.SCHEMA_SELECT_COLUMNS -> "shape,name"))._2
    assertNull(selected.head.getProperty("code"))
    assertNotNull(selected.head.getDefaultGeometry)
    assertEquals("北京", byName(selected, "北京").getAttribute("name"))

    // Asking for EPSG 4326 changes the CRS recorded for the loaded data.
    val (unified, _) = load("data/points", Map(AtlasVectorSchema.SCHEMA_UNITY_EPSG -> "4326"))
    assertEquals("4326", DataManager.getCrsString(AtlasDataTag(unified, Some(vector))))
  }

  /**
   * Like byCode, but matches on the name attribute and throws if no feature has that name.
   */
  private def byName(features: Seq[SimpleFeature], name: String) = features.find(_.getAttribute("name") == name).get

  @Test def saveNewOverwriteAndAppend(): Unit = {
    val (name, source) = load("data/polygons")
    VectorStandaloneDataApi.saveVectorData(name, None, SHAPE_STORAGE_FORMAT, url("out/polygons"))
    // the save leaves its count and range on the dataset
    assertEquals(Some(2L), dataSet(name).getCountStat)
    // The two polygons span x 100..110 and 120..121 and y 20..30 and 40..41, so the range is x
    // 100..121 and y 20..41.
    assertEquals(new Envelope(100, 121, 20, 41), dataSet(name).getRangeStat.get.getEnvelopeInternal)
    val out = new File(root.toFile, "out")
    // A shapefile index has a 100-byte header and 8 bytes per record, so 2 records give 116 bytes.
    assertEquals(100 + 8 * 2, new File(out, "polygons.shx").length())
    // a header read back is written out unchanged
    val header = ShpHeader()
    // The header is read from the index file just saved and written unchanged to copy.shx; the
    // next assertion compares it with the first 100 bytes of the original, which hold the header.
    val input = FsStorage.getStandardInput(new File(out, "polygons.shx").getPath)
    header.read(input)
    input.close()
    val copy = new File(out, "copy.shx")
    val output = FsStorage.getStandardOutput(copy.getPath)
    header.write(output)
    output.close()
    assertArrayEquals(Files.readAllBytes(new File(out, "polygons.shx").toPath).take(100), Files.readAllBytes(copy.toPath))
    // a feature without geometry is saved as a null shape
    VectorStandaloneDataApi.loadVectorData(AtlasDataName("", "holes"), None, "geojson", Map(AtlasDataParams.DATA_URL -> ("clob:" +
      """{"type":"FeatureCollection","features":[{"type":"Feature","properties":{"n":1},"geometry":null},
      {"type":"Feature","properties":{"n":2},"geometry":{"type":"Point","coordinates":[1,1]}}]}""")))
    // Saving the GeoJSON data must keep the feature with a null geometry, so both features load
    // back.
    VectorStandaloneDataApi.saveVectorData(AtlasDataName("", "holes"), None, SHAPE_STORAGE_FORMAT, url("out/holes"))
    assertEquals(2, load("out/holes")._2.size)
    // The cpg file holds the charset name and nothing else; reading its bytes as ISO-8859-1 gives
    // the plain text "UTF-8".
    assertEquals("UTF-8", new String(Files.readAllBytes(new File(out, "polygons.cpg").toPath), StandardCharsets.ISO_8859_1))

    // Reading the saved layer back must give the same names and keep the lake's hole, so its area
    // is still 96.
    val saved = load("out/polygons")._2
    assertEquals(source.map(_.getAttribute("name")).toSet, saved.map(_.getAttribute("name")).toSet)
    assertEquals(96.0, byCode(saved, 6).getDefaultGeometry.asInstanceOf[Geometry].getArea, 1e-9)

    // saving again replaces the layer; appending is refused
    val (points, _) = load("data/points")
    // Without a force flag, saving to an existing layer replaces it: out/polygons now holds the
    // three point names.
    VectorStandaloneDataApi.saveVectorData(points, None, SHAPE_STORAGE_FORMAT, url("out/polygons"))
    assertEquals(POINTS.map(_.name).toSet, load("out/polygons")._2.map(_.getAttribute("name")).toSet)
    // Setting STORAGE_IS_APPEND to true is refused with NotImplementedException.
    assertThrows(classOf[NotImplementedException], () => VectorStandaloneDataApi.saveVectorData(name, None,
      SHAPE_STORAGE_FORMAT, url("out/polygons") + (AtlasStorageInfo.STORAGE_IS_APPEND -> "true")))
  }

  /**
   * The first call passes its own two-thread executor and a RunningTaskInfo to follow progress;
   * the second uses the overload without them.
   */
  @Test def transformWithProgressAndWithConvenienceOverload(): Unit = {
    val executor = Executors.newFixedThreadPool(2)
    val taskInfo = RunningTaskInfo()
    VectorStandaloneDataApi.transformData(SHAPE_STORAGE_FORMAT, url("data/lines"), null,
      SHAPE_STORAGE_FORMAT, url("copy/lines"), null, executor, taskInfo)
    executor.shutdown()
    // Once transformData has returned, the task info reports finished, and the finished count
    // equals the total.
    assertTrue(taskInfo.isFinish())
    val process = taskInfo.getProcessInfo()
    assertEquals(process.totalTask, process.finishTask)
    assertEquals(LINES.map(_.name).toSet, load("copy/lines")._2.map(_.getAttribute("name")).toSet)

    VectorStandaloneDataApi.transformData(SHAPE_STORAGE_FORMAT, url("data/points"), SHAPE_STORAGE_FORMAT, url("copy/points"))
    assertEquals(3, load("copy/points")._2.size)
  }

  @Test def stopTransform(): Unit = {
    // one thread, held busy, so the copy's partitions wait in the queue until stopped
    val executor = Executors.newSingleThreadExecutor()
    // The latch holds the single worker thread until the stop request has been made.
    val gate = new CountDownLatch(1)
    executor.submit(new Runnable { override def run(): Unit = gate.await() })
    val taskInfo = RunningTaskInfo()
    // transformData blocks until the copy ends, so it runs on its own thread while this thread
    // watches and stops it.
    val caller = Executors.newSingleThreadExecutor()
    val result = caller.submit(new Runnable {
      override def run(): Unit = VectorStandaloneDataApi.transformData(SHAPE_STORAGE_FORMAT, url("data/points"), null,
        SHAPE_STORAGE_FORMAT, url("stop/points"), null, executor, taskInfo)
    })
    // Polls until the copy has registered its tasks, since stopping earlier would find nothing to
    // stop.
    while (taskInfo.getProcessInfo().totalTask == 0) Thread.sleep(10)
    // The only worker thread is still blocked on the gate, so every task is still waiting.
    assertEquals(taskInfo.getProcessInfo().totalTask, taskInfo.getProcessInfo().waitTask)
    // stopTask returns true while tasks are still pending.
    assertTrue(taskInfo.stopTask())
    // Releasing the gate frees the worker, so the stopped transform can finish and return to its
    // caller.
    gate.countDown()
    // Future.get wraps the CancelOpException raised in the caller thread in an ExecutionException;
    // the 30-second limit keeps the test from hanging.
    val error = assertThrows(classOf[ExecutionException], () => result.get(30, TimeUnit.SECONDS))
    assertTrue(error.getCause.isInstanceOf[CancelOpException])
    // A stopped copy leaves no shp file at the target.
    assertFalse(new File(root.toFile, "stop/points.shp").exists())
    executor.shutdown()
    caller.shutdown()
  }

  @Test def missingFolderAndNameClash(): Unit = {
    // A folder glob that matches no folder throws NotFoundException.
    assertThrows(classOf[NotFoundException], () => load("nothing/*"))
    val (name, _) = load("data/points")
    VectorStandaloneDataApi.saveVectorData(name, None, SHAPE_STORAGE_FORMAT, url("out/points"))
    // With STORAGE_WRITE_FORCE set to false, saving over the existing layer throws ExistException,
    // while the default save at the same place replaces the layer.
    assertThrows(classOf[ExistException], () => VectorStandaloneDataApi.saveVectorData(name, None,
      SHAPE_STORAGE_FORMAT, url("out/points") + (AtlasStorageInfo.STORAGE_WRITE_FORCE -> "false")))
  }

  @Test def gbkCodePage(): Unit = {
    val gbk = Charset.forName("GBK")
    writeLayer(new File(root.toFile, "gbk"), "cities", POINTS, gbk)
    // The dbf text is GBK-encoded, so "北京" appears only when its bytes are decoded as GBK.
    assertTrue(new String(Files.readAllBytes(new File(root.toFile, "gbk/cities.dbf").toPath), gbk).contains("北京"))
    // The load must take GBK from the cpg file to decode the names correctly.
    assertEquals(POINTS.map(_.name).toSet, load("gbk/cities")._2.map(_.getAttribute("name")).toSet)
  }

  @Test def zAndMeasuresFollowTheShapeType(): Unit = {
    // Writes one row with the lake's fields and the given WKT, then returns the shape type (the
    // little-endian int at byte 32 of the shp header) and the first geometry read back.
    def roundTrip(layer: String, wkt: String): (Int, Geometry) = {
      writeLayer(new File(root.toFile, "zm"), layer, Seq(POLYGONS.head.copy(wkt = wkt)), StandardCharsets.UTF_8)
      val shp = Files.readAllBytes(new File(root.toFile, s"zm/$layer.shp").toPath)
      (ByteBuffer.wrap(shp, 32, 4).order(ByteOrder.LITTLE_ENDIAN).getInt, load(s"zm/$layer")._2.head.getDefaultGeometry.asInstanceOf[Geometry])
    }
    // The ring is closed, so Z 5 appears twice among the five coordinates: sorted, the values are
    // 5, 5, 6, 7, 8.
    val (polygonType, polygon) = roundTrip("polygon_z", "POLYGON Z ((0 0 5, 0 4 6, 4 4 7, 4 0 8, 0 0 5))")
    assertEquals(GeometryType.POLYGONZ, polygonType)
    assertEquals(Seq(5.0, 5.0, 6.0, 7.0, 8.0), polygon.getCoordinates.map(_.getZ).toSeq.sorted)
    // A line with M values is stored as the ARCM shape type, and the M values keep their order 1
    // then 2.
    val (lineType, line) = roundTrip("line_m", "LINESTRING M (0 0 1, 1 1 2)")
    assertEquals(GeometryType.ARCM, lineType)
    assertEquals(Seq(1.0, 2.0), line.getCoordinates.map(_.getM).toSeq)
  }

  @Test def partitionByNumberCoversEveryRecordOnce(): Unit = {
    // With 2 records per partition, the 3 points split into partitions of 2 and 1.
    val (name, features) = load("data/points", Map(AtlasDataParams.ATLAS_PARTITION_MODE -> "number_per_partition",
      AtlasDataParams.ATLAS_PARTITION_PARAMS -> "2"))
    assertEquals(Seq(2, 1), dataSet(name).getAtlasData.asInstanceOf[Array[Iterator[SimpleFeature]]].map(_.size).toSeq)
    assertEquals(Seq(1, 2, 3), features.map(_.getAttribute("code").asInstanceOf[Integer].toInt).sorted)
    // A partition mode the store does not know throws NotSupportException.
    assertThrows(classOf[NotSupportException], () => load("data/points", Map(AtlasDataParams.ATLAS_PARTITION_MODE -> "by_magic")))
  }
}

object ShapeFileStoreTest {
  /**
   * JUnit builds a new test instance for each test, so the name counter is kept here and is
   * atomic.
   */
  private val names = new java.util.concurrent.atomic.AtomicInteger()
}
