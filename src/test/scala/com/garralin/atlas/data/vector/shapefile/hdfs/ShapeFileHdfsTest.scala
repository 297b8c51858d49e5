/*
 * Loads, saves and copies shapefile layers on the HDFS test cluster and checks that each result
 * matches the same layer read from local disk. load sums each read into a feature count, a field
 * list and an overall envelope, so a local read and an HDFS read can be compared as one tuple.
 * Each test writes the layers locally, copies them into a cluster folder named after its temp
 * folder, and reads and writes only below that folder.
 */
package com.garralin.atlas.data.vector.shapefile.hdfs

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Path

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.common.utils.UUIDUtils
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.storage.AtlasDataParams
import com.garralin.atlas.data.storage.filesystem.hdfs.MiniHdfs
import com.garralin.atlas.data.vector.shapefile.ShapeFileTestData._
import com.garralin.atlas.data.vector.shapefile.datastore.ShapeFileAtlasDataStore.SHAPE_STORAGE_FORMAT
import com.garralin.atlas.data.vector.standalone.common.api.VectorStandaloneDataApi
import com.garralin.atlas.dataset.common.manager.{AtlasDataTag, DataManager}
import com.garralin.atlas.dataset.vector.standalone.VectorStandaloneDataSet
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.api.{BeforeEach, Test}
import org.locationtech.jts.geom.{Envelope, Geometry}
import org.opengis.feature.simple.SimpleFeature

/**
 * JOBS.md 1, 2 and 3 for shapefiles on HDFS, against the MiniDFSCluster that stands in for the
 * cluster: the layers are written on local disk and copied in, each test under its own folder.
 */
class ShapeFileHdfsTest {
  @TempDir var root: Path = _
  private val labels = Some(Map(DataManager.DATA_TYPE -> DataManager.DataType.VECTOR))
  /**
   * Base URL of this test's cluster folder, set before each test in makeData.
   */
  private var hdfs: String = _

  @BeforeEach def makeData(): Unit = {
    val data = new File(root.toFile, "data")
    writeLayer(data, "points", POINTS, StandardCharsets.UTF_8)
    writeLayer(data, "polygons", POLYGONS, StandardCharsets.UTF_8)
    // The temp folder's name differs for each test, so tests sharing the cluster do not meet in
    // one folder.
    hdfs = s"${MiniHdfs.url}/${root.toFile.getName}"
    // Copies the local data folder, with both layers, to in/data on the cluster.
    MiniHdfs.put(data, s"$hdfs/in/data")
  }

  private def local(path: String) = new File(root.toFile, path).getPath

  /** Loads under a fresh name; returns the name and the count, fields and envelope read. */
  private def load(url: String): (AtlasDataName, (Int, String, Envelope)) = {
    // A UUID without dashes gives each load a name of its own.
    val name = AtlasDataName("", s"hdfs_test_${UUIDUtils.getUUID().replace("-", "")}")
    VectorStandaloneDataApi.loadVectorData(name, labels, SHAPE_STORAGE_FORMAT, Map(AtlasDataParams.DATA_URL -> url))
    val dataSet = DataManager.get[Envelope, String, SimpleFeature](name, labels)._1
      .asInstanceOf[VectorStandaloneDataSet[Envelope, String, SimpleFeature]]
    // The iterators can be read only once: they are copied into vectors and replaced, so the
    // dataset stays readable for the save in loadSaveAndLoadBack.
    val parts = dataSet.getAtlasData.asInstanceOf[Array[Iterator[SimpleFeature]]].map(_.toVector)
    dataSet.setAtlasData(parts.map(_.iterator))
    // A new Envelope starts empty and grows to cover each feature's envelope.
    val envelope = new Envelope()
    parts.flatten.foreach(f => envelope.expandToInclude(f.getDefaultGeometry.asInstanceOf[Geometry].getEnvelopeInternal))
    // Fields become "name:type" pairs joined by commas, so both their order and their types take
    // part in the comparison.
    val fields = DataManager.getFieldInfo(AtlasDataTag(name, labels)).map(f => f.fieldName + ":" + f.fieldType)
    (name, (parts.map(_.size).sum, fields.mkString(","), envelope))
  }

  @Test def loadSaveAndLoadBack(): Unit = {
    // Both globs read both layers, so the counts, field lists and envelopes of the local and HDFS
    // reads must be equal.
    assertEquals(load(local("data/*"))._2, load(s"$hdfs/in/data/*")._2)
    val (name, polygons) = load(s"$hdfs/in/data/polygons")
    assertEquals(load(local("data/polygons"))._2, polygons)
    assertEquals(POLYGONS.size, polygons._1)

    // Saves the layer read from HDFS back to the cluster; reading it again must give the same
    // count, fields and envelope.
    VectorStandaloneDataApi.saveVectorData(name, labels, SHAPE_STORAGE_FORMAT,
      Map(AtlasDataParams.DATA_URL -> s"$hdfs/out/saved/polygons"))
    assertEquals(polygons, load(s"$hdfs/out/saved/polygons")._2)
  }

  @Test def copyLocalToHdfsAndBack(): Unit = {
    // Copies local to HDFS, then HDFS back to local; the source layer and both copies must compare
    // equal.
    VectorStandaloneDataApi.transformData(SHAPE_STORAGE_FORMAT, Map(AtlasDataParams.DATA_URL -> local("data/points")),
      SHAPE_STORAGE_FORMAT, Map(AtlasDataParams.DATA_URL -> s"$hdfs/copy/data/points"))
    VectorStandaloneDataApi.transformData(SHAPE_STORAGE_FORMAT, Map(AtlasDataParams.DATA_URL -> s"$hdfs/copy/data/points"),
      SHAPE_STORAGE_FORMAT, Map(AtlasDataParams.DATA_URL -> local("back/points")))
    val source = load(local("data/points"))._2
    assertEquals(POINTS.size, source._1)
    assertEquals(source, load(s"$hdfs/copy/data/points")._2)
    assertEquals(source, load(local("back/points"))._2)
  }

  @Test def missingFolder(): Unit = {
    // A glob under a missing HDFS folder throws NotFoundException, as it does on local disk.
    assertThrows(classOf[NotFoundException], () => load(s"$hdfs/in/nothing/*"))
  }
}
