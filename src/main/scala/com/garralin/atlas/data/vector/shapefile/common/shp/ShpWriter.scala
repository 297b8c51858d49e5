/*
 * Writes shp and shx files in the ESRI layout. writeHeaders looks at every geometry once to pick
 * the shape type (point, multipoint, polyline or polygon, with Z when coordinates carry z and M
 * when they carry measures), the bounds and both file lengths in 16-bit words, and writes the two
 * 100-byte headers. writeGeometry then appends one record to shp (big-endian number and length,
 * little-endian content) and its offset and length to shx. Polygon shells are written clockwise
 * and holes counter-clockwise; a null or empty geometry becomes a null shape.
 */
package com.garralin.atlas.data.vector.shapefile.common.shp

import java.nio.{ByteBuffer, ByteOrder}

import com.garralin.atlas.common.error.{NotMatchException, NotSupportException}
import com.garralin.atlas.common.io.StandardOutput
import com.garralin.atlas.data.vector.serialization.common.GeometryType
import org.locationtech.jts.algorithm.Orientation
import org.locationtech.jts.geom._
import org.opengis.feature.simple.SimpleFeature

/**
 * shp/shx文件写入
 */
class ShpWriter {

  /**
   * 写入shp与shx文件头, 返回(shp文件头, shx文件头), 长度单位为16位字
   */
  def writeHeaders(features: Array[SimpleFeature],
                   shpOutput: StandardOutput,
                   shxOutput: StandardOutput): (ShpHeader, ShpHeader) = {
    // A feature with no default geometry yields null here and keeps its slot, so the record count
    // and both lengths still match the number of features; every later step treats null and empty
    // geometries as null shapes.
    val geometries = features.map(_.getDefaultGeometry.asInstanceOf[Geometry])
    val shapeType = ShpWriter.getShapeType(geometries)
    val envelope = new Envelope()
    geometries.foreach(g => if (g != null) envelope.expandToInclude(g.getEnvelopeInternal))
    // When no geometry adds bounds (all null or empty), the envelope is still null, so zero bounds
    // are written instead of its unset values.
    if (envelope.isNull) envelope.init(0, 0, 0, 0)

    // Lengths are in 16-bit words: 50 for the 100-byte header, then per record 4 for the 8-byte
    // record header plus half the content bytes. One 2D point: content 20 bytes, so 50 + 4 + 10 =
    // 64 words, 128 bytes.
    val shpLength = 50L + geometries.map(g => 4L + ShpWriter.getLength(shapeType, g) / 2).sum
    // Each shx entry is 8 bytes (4 words), so three features give 50 + 12 = 62 words.
    val shxLength = 50L + 4L * geometries.length
    // Both headers carry the same shape type and bounds and differ only in file length.
    val shpHeader = ShpHeader(shapeType, shpLength, envelope)
    val shxHeader = ShpHeader(shapeType, shxLength, envelope)
    shpHeader.write(shpOutput)
    shxHeader.write(shxOutput)
    (shpHeader, shxHeader)
  }

  /**
   * 写入一条记录, index从0开始
   */
  def writeGeometry(shpOutput: StandardOutput,
                    shxOutput: StandardOutput,
                    index: Int,
                    shapeType: Int,
                    geometry: Geometry): Unit = {
    // Same length formula as writeHeaders, so each record agrees with the header's declared file
    // length.
    val length = ShpWriter.getLength(shapeType, geometry)
    val shxBuffer = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN)
    // The offset is taken before the record is written, so the shp header must already be written
    // and records must be appended in index order; the first record sits at byte 100, offset 50
    // words.
    shxBuffer.putInt((shpOutput.position() / 2).toInt).putInt(length / 2)
    shxOutput.write(shxBuffer.array())

    val shpBuffer = ByteBuffer.allocate(8 + length).order(ByteOrder.BIG_ENDIAN)
    // Record numbers are 1-based, and the record header is big-endian.
    shpBuffer.putInt(index + 1).putInt(length / 2)
    // Content is little-endian; the buffer holds exactly 8 + length bytes, so writeContent must
    // emit exactly as many bytes as getLength counted.
    shpBuffer.order(ByteOrder.LITTLE_ENDIAN)
    ShpWriter.writeContent(shpBuffer, shapeType, geometry)
    shpOutput.write(shpBuffer.array())
  }
}

object ShpWriter {
  /**
   * Written for coordinates whose M is NaN; readers treat measures below -1e38 as no data.
   */
  private val NO_DATA = -1e39

  private def isNull(g: Geometry): Boolean = g == null || g.isEmpty

  /**
   * 根据全部图斑确定shp的图斑类型; 点与多点合并为多点, 其他混合类型不能写入同一个shp
   */
  def getShapeType(geometries: Seq[Geometry]): Int = {
    var base = GeometryType.NULL
    var hasZ = false
    var hasM = false
    geometries.filterNot(isNull).foreach(g => {
      val t = g match {
        case _: Point => GeometryType.POINT
        case _: MultiPoint => GeometryType.MULTIPOINT
        case _: LineString | _: MultiLineString => GeometryType.ARC
        case _: Polygon | _: MultiPolygon => GeometryType.POLYGON
        case _ => throw NotSupportException(s"不支持当前图斑类型:${g.getGeometryType}")
      }
      // Point and MultiPoint merge into MULTIPOINT; any other mix, e.g. a Point then a LineString,
      // throws.
      base = (base, t) match {
        case (GeometryType.NULL, _) => t
        case (a, b) if a == b => a
        case (GeometryType.POINT, GeometryType.MULTIPOINT) | (GeometryType.MULTIPOINT, GeometryType.POINT) =>
          GeometryType.MULTIPOINT
        case _ => throw NotMatchException(s"shapefile不支持混合图斑类型:${g.getGeometryType}")
      }
      // Z and M are judged only by each geometry's first coordinate.
      val c = g.getCoordinate
      if (!java.lang.Double.isNaN(c.getZ)) hasZ = true
      if (!java.lang.Double.isNaN(c.getM)) hasM = true
    })
    // With z the type becomes base + 10, else with measures base + 20; z wins when both are
    // present.
    if (base == GeometryType.NULL) base
    else if (hasZ) base + 10
    else if (hasM) base + 20
    else base
  }

  // the rings or lines written as parts, shells clockwise and holes counter-clockwise
  private def parts(geometry: Geometry): Seq[Array[Coordinate]] = {
    (0 until geometry.getNumGeometries).map(geometry.getGeometryN).flatMap {
      case polygon: Polygon =>
        val shell = polygon.getExteriorRing.getCoordinates
        val holes = (0 until polygon.getNumInteriorRing).map(i => polygon.getInteriorRingN(i).getCoordinates)
        (if (Orientation.isCCW(shell)) shell.reverse else shell) +:
          holes.map(h => if (Orientation.isCCW(h)) h else h.reverse)
      case line => Seq(line.getCoordinates)
    }
  }

  /**
   * 记录内容的字节数(不含8字节记录头)
   */
  def getLength(shapeType: Int, geometry: Geometry): Int = {
    if (isNull(geometry)) return 4
    val zm = (if (GeometryType.isZ(shapeType)) 1 else 0) + (if (GeometryType.isM(shapeType)) 1 else 0)
    GeometryType.baseType(shapeType) match {
      // Type (4) plus x and y (16) is 20, plus 8 each for z and m.
      case GeometryType.POINT => 20 + 8 * zm
      case GeometryType.MULTIPOINT =>
        val n = geometry.getNumPoints
        // 40 is type, box (32) and count; 16 per point, and each z or m block is a 16-byte range
        // plus 8 per point. Three points with z: 40 + 48 + 40 = 128.
        40 + 16 * n + zm * (16 + 8 * n)
      case _ =>
        val n = geometry.getNumPoints
        // 44 adds numParts and numPoints to the type and box; 4 per part start. One closed 2D
        // square ring of 5 points: 44 + 4 + 80 = 128.
        44 + 4 * parts(geometry).length + 16 * n + zm * (16 + 8 * n)
    }
  }

  def writeContent(bb: ByteBuffer, shapeType: Int, geometry: Geometry): Unit = {
    if (isNull(geometry)) {
      bb.putInt(GeometryType.NULL)
      return
    }
    bb.putInt(shapeType)
    val hasZ = GeometryType.isZ(shapeType)
    val hasM = GeometryType.isM(shapeType)
    // NaN z is written as 0 and NaN m as NO_DATA.
    val z = (c: Coordinate) => if (java.lang.Double.isNaN(c.getZ)) 0d else c.getZ
    val m = (c: Coordinate) => if (java.lang.Double.isNaN(c.getM)) NO_DATA else c.getM
    val base = GeometryType.baseType(shapeType)
    if (base == GeometryType.POINT) {
      val c = geometry.getCoordinate
      bb.putDouble(c.x).putDouble(c.y)
      if (hasZ) bb.putDouble(z(c))
      if (hasM) bb.putDouble(m(c))
      return
    }
    val env = geometry.getEnvelopeInternal
    bb.putDouble(env.getMinX).putDouble(env.getMinY).putDouble(env.getMaxX).putDouble(env.getMaxY)
    val coordinates = if (base == GeometryType.MULTIPOINT) {
      val points = geometry.getCoordinates
      bb.putInt(points.length)
      points
    } else {
      val lineParts = parts(geometry)
      bb.putInt(lineParts.length)
      bb.putInt(lineParts.map(_.length).sum)
      // Running totals minus the last give each part's start: parts of 5 and 4 points give 0, 5,
      // 9, written as 0 and 5.
      lineParts.scanLeft(0)(_ + _.length).init.foreach(bb.putInt)
      lineParts.flatten.toArray
    }
    coordinates.foreach(c => bb.putDouble(c.x).putDouble(c.y))
    def putBlock(values: Array[Double]): Unit = {
      // An empty block still writes a 0, 0 range.
      bb.putDouble(if (values.isEmpty) 0 else values.min).putDouble(if (values.isEmpty) 0 else values.max)
      values.foreach(bb.putDouble)
    }
    if (hasZ) putBlock(coordinates.map(z))
    if (hasM) putBlock(coordinates.map(m))
  }
}
