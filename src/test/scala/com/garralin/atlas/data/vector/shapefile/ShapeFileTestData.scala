/*
 * Builds one feature type (geometry named shape, in EPSG:4490, plus name, code, area and day),
 * turns each Row's WKT and values into a feature, and streams them through ShapeFileWriteIterator
 * into the dbf, shp and shx files. The prj and cpg files are written after the iterator is closed.
 * Codes 1 to 7 are unique across the three layers, so a test can find any feature by code even
 * after loading a whole folder.
 */
package com.garralin.atlas.data.vector.shapefile

import java.io.File
import java.nio.charset.Charset
import java.text.SimpleDateFormat

import com.garralin.atlas.common.`with`.WithClose
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.storage.filesystem.fs.output.FileStandardOutput
import com.garralin.atlas.data.vector.common.crs.GET_CRS_EPSG
import com.garralin.atlas.data.vector.common.feature.sf.SimpleFeatureBuilderUtils
import com.garralin.atlas.data.vector.common.feature.sft.SimpleFeatureTypeUtils
import com.garralin.atlas.data.vector.shapefile.common.cpg.CpgWriter
import com.garralin.atlas.data.vector.shapefile.common.{ShapeFileHandle, ShapeFileWriteIterator}
import org.locationtech.jts.io.WKTReader

/**
 * Writes test layers with the library's own shapefile writer: a geometry (EPSG:4490) and the
 * fields name (text), code (integer), area (double) and day (date).
 */
object ShapeFileTestData {
  /**
   * Day strings are parsed as midnight in the default time zone, which is how the tests parse
   * their expected dates.
   */
  private val days = new SimpleDateFormat("yyyy-MM-dd")

  case class Row(wkt: String, name: String, code: Int, area: Double, day: String)

  val POINTS = Seq(Row("POINT (116.4 39.9)", "北京", 1, 1.5, "2024-01-02"),
    Row("POINT (121.5 31.2)", "上海", 2, 2.5, "2024-02-03"),
    Row("POINT (113.3 23.1)", "广州", 3, 3.5, "2024-03-04"))
  val LINES = Seq(Row("LINESTRING (110 30, 111 31, 112 30)", "长江", 4, 4.25, "2024-04-05"),
    Row("MULTILINESTRING ((100 35, 101 36), (102 36, 103 37))", "黄河", 5, 5.25, "2024-05-06"))
  /**
   * The lake's hole makes its true area 100 − 4 = 96, and the triangle's is 1 × 1 / 2 = 0.5; each
   * area field holds that same value.
   */
  val POLYGONS = Seq(Row("POLYGON ((100 20, 110 20, 110 30, 100 30, 100 20), (102 22, 102 24, 104 24, 104 22, 102 22))", "湖泊", 6, 96.0, "2024-06-07"),
    Row("POLYGON ((120 40, 121 40, 121 41, 120 40))", "三角", 7, 0.5, "2024-07-08"))

  def writeLayer(dir: File, name: String, rows: Seq[Row], charset: Charset): Unit = {
    // Creates the folder and any missing parents before the first output file is opened.
    dir.mkdirs()
    val crs = GET_CRS_EPSG(4490)
    // The geometry descriptor is named shape; the tests' CQL filters and column selections use
    // that name.
    val attributes = Seq(
      SimpleFeatureTypeUtils.createGeometryDescriptor("shape", new java.util.HashMap[AnyRef, AnyRef](), crs),
      SimpleFeatureTypeUtils.createAttributeDescriptor("name", classOf[String], null, null, 40),
      SimpleFeatureTypeUtils.createAttributeDescriptor("code", classOf[Integer], null, null, 9),
      SimpleFeatureTypeUtils.createAttributeDescriptor("area", classOf[java.lang.Double], null, null, 20),
      SimpleFeatureTypeUtils.createAttributeDescriptor("day", classOf[java.util.Date], null, null, 8))
    val sft = SimpleFeatureTypeUtils.createSimpleFeatureType(AtlasDataName("", name), attributes, "shape")
    val sfb = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(sft)
    val reader = new WKTReader()
    // Feature ids are the layer name and the row index, e.g. points.0 to points.2.
    val features = rows.zipWithIndex.map { case (r, i) =>
      SimpleFeatureBuilderUtils.createSimpleFeature(sfb,
        Array[Any](reader.read(r.wkt), r.name, Integer.valueOf(r.code), java.lang.Double.valueOf(r.area), days.parse(r.day)), s"$name.$i")
    }
    def output(suffix: String) = FileStandardOutput(new File(dir, s"$name.$suffix").getPath)
    val iterator = ShapeFileWriteIterator(sft, sft, features.iterator, output("dbf"), output("shp"), output("shx"), charset)
    // Consuming the iterator is what writes each feature; its returned values are not needed.
    while (iterator.hasNext) iterator.next()
    // Closes the iterator before the prj and cpg files are written.
    iterator.close()
    ShapeFileHandle.writePrj(crs, output("prj"))
    // WithClose closes the cpg output once CpgWriter has written the charset into it.
    WithClose(output("cpg"))(o => CpgWriter.write(o, charset))
  }
}
