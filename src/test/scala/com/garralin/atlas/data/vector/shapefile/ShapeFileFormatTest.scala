package com.garralin.atlas.data.vector.shapefile

import java.io.File
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.charset.{Charset, StandardCharsets}
import java.nio.file.{Files, Path}

import com.garralin.atlas.common.error.NotSupportException
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.storage.AtlasDataParams
import com.garralin.atlas.data.vector.serialization.common.GeometryType
import com.garralin.atlas.data.vector.shapefile.ShapeFileTestData._
import com.garralin.atlas.data.vector.shapefile.datastore.ShapeFileAtlasDataStore.SHAPE_STORAGE_FORMAT
import com.garralin.atlas.data.vector.standalone.common.api.VectorStandaloneDataApi
import com.garralin.atlas.dataset.common.manager.DataManager
import com.garralin.atlas.dataset.vector.standalone.VectorStandaloneDataSet
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.locationtech.jts.geom.{Envelope, Geometry}
import org.opengis.feature.simple.SimpleFeature

class ShapeFileFormatTest {
  @TempDir var root: Path = _

  private def load(name: String, path: String, params: Map[String, String] = Map()): Array[Vector[SimpleFeature]] = {
    val dataName = AtlasDataName("", name)
    VectorStandaloneDataApi.loadVectorData(dataName, None, SHAPE_STORAGE_FORMAT,
      Map(AtlasDataParams.DATA_URL -> new File(root.toFile, path).getPath) ++ params)
    DataManager.get[Envelope, String, SimpleFeature](dataName, None)._1
      .asInstanceOf[VectorStandaloneDataSet[Envelope, String, SimpleFeature]]
      .getAtlasData.asInstanceOf[Array[Iterator[SimpleFeature]]].map(_.toVector)
  }

  @Test def gbkCodePage(): Unit = {
    val gbk = Charset.forName("GBK")
    writeLayer(new File(root.toFile, "gbk"), "cities", POINTS, gbk)
    val dbf = Files.readAllBytes(new File(root.toFile, "gbk/cities.dbf").toPath)
    assertTrue(new String(dbf, gbk).contains("北京"))
    val names = load("shp_gbk", "gbk/cities").flatten.map(_.getAttribute("name"))
    assertEquals(POINTS.map(_.name).toSet, names.toSet)
  }

  @Test def zAndMeasuresFollowTheShapeType(): Unit = {
    def roundTrip(layer: String, wkt: String): (Int, Geometry) = {
      writeLayer(new File(root.toFile, "zm"), layer, Seq(POLYGONS.head.copy(wkt = wkt)), StandardCharsets.UTF_8)
      val shp = Files.readAllBytes(new File(root.toFile, s"zm/$layer.shp").toPath)
      val shapeType = ByteBuffer.wrap(shp, 32, 4).order(ByteOrder.LITTLE_ENDIAN).getInt
      (shapeType, load(s"shp_$layer", s"zm/$layer").flatten.head.getDefaultGeometry.asInstanceOf[Geometry])
    }
    val (polygonType, polygon) = roundTrip("polygon_z", "POLYGON Z ((0 0 5, 0 4 6, 4 4 7, 4 0 8, 0 0 5))")
    assertEquals(GeometryType.POLYGONZ, polygonType)
    assertEquals(Seq(5.0, 5.0, 6.0, 7.0, 8.0), polygon.getCoordinates.map(_.getZ).toSeq.sorted)
    val (lineType, line) = roundTrip("line_m", "LINESTRING M (0 0 1, 1 1 2)")
    assertEquals(GeometryType.ARCM, lineType)
    assertEquals(Seq(1.0, 2.0), line.getCoordinates.map(_.getM).toSeq)
  }

  @Test def partitionByNumberCoversEveryRecordOnce(): Unit = {
    writeLayer(new File(root.toFile, "data"), "points", POINTS, StandardCharsets.UTF_8)
    val parts = load("shp_parts", "data/points", Map(AtlasDataParams.ATLAS_PARTITION_MODE -> "number_per_partition",
      AtlasDataParams.ATLAS_PARTITION_PARAMS -> "2"))
    assertEquals(Seq(2, 1), parts.map(_.size).toSeq)
    assertEquals(Seq(1, 2, 3), parts.flatten.map(_.getAttribute("code").asInstanceOf[Integer].toInt).sorted.toSeq)
    assertThrows(classOf[NotSupportException], () => load("shp_bad_mode", "data/points",
      Map(AtlasDataParams.ATLAS_PARTITION_MODE -> "by_magic")))
  }
}
