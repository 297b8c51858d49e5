/*
 * Reads shp records by feature id through the shx index: fid n (1-based) is index entry n - 1,
 * which gives the record's byte offset. Each record's content is decoded from the ESRI layout
 * (little-endian) into a JTS geometry: points, multipoints, polylines as MultiLineString and
 * polygons as MultiPolygon, whose clockwise rings are shells and counter-clockwise rings holes.
 * Z and M values are kept where the shape type carries them. The ids walked come from
 * IndexRecordReader.
 */
package com.garralin.atlas.data.vector.shapefile.common.shp

import java.nio.{ByteBuffer, ByteOrder}

import com.garralin.atlas.common.error.NotSupportException
import com.garralin.atlas.common.io.StandardInput
import com.garralin.atlas.data.vector.shapefile.common.IndexRecordReader
import com.garralin.atlas.data.vector.serialization.common.GeometryType
import org.locationtech.jts.algorithm.{Orientation, PointLocation}
import org.locationtech.jts.geom._

import scala.collection.mutable.ArrayBuffer

/**
 * shp文件中的一条记录
 */
case class ShpRow(fid: Int, geometry: Geometry)

/**
 * 基于shx索引的shp文件读取
 */
class IndexShpFileReader(standardInput: StandardInput,
                         shpHeader: ShpHeader,
                         shxReader: ShxReader) extends IndexRecordReader[ShpRow] {
  private val gf = new GeometryFactory()

  override protected def recordCount: Int = shxReader.getRecordCount

  override def next(): ShpRow = {
    if (!hasNext) throw new NoSuchElementException("没有更多的shp记录")
    val shxItem = shxReader.getOffsetAndSize(fid - 1)
    // 8 bytes of record header (number and length, big-endian) before the content
    val bytes = readRecord(standardInput, shxItem.offset, 8 + shxItem.size * 2, "shp")
    val byteBuffer = ByteBuffer.wrap(bytes, 8, bytes.length - 8).order(ByteOrder.LITTLE_ENDIAN)
    val row = ShpRow(fid, IndexShpFileReader.readGeometry(byteBuffer, gf))
    fid += 1
    row
  }

  override def close(): Unit = standardInput.close()
}

object IndexShpFileReader {
  // measures below this are "no data" in the format
  private val NO_DATA = -1e38

  def apply(standardInput: StandardInput, shpHeader: ShpHeader, shxReader: ShxReader): IndexShpFileReader =
    new IndexShpFileReader(standardInput, shpHeader, shxReader)

  /**
   * 解析一条记录的内容(自图斑类型开始, little-endian)
   */
  def readGeometry(bb: ByteBuffer, gf: GeometryFactory): Geometry = {
    val shapeType = bb.getInt
    if (shapeType == GeometryType.NULL) return null
    val hasZ = GeometryType.isZ(shapeType)
    val hasM = GeometryType.isM(shapeType)
    GeometryType.baseType(shapeType) match {
      case GeometryType.POINT =>
        val x = bb.getDouble
        val y = bb.getDouble
        val z = if (hasZ) Array(bb.getDouble) else null
        val m = if (hasM && bb.remaining() >= 8) Array(bb.getDouble) else null
        gf.createPoint(coordinates(Array(x), Array(y), z, m, 0, 1).head)
      case GeometryType.MULTIPOINT =>
        bb.position(bb.position() + 32)
        val numPoints = bb.getInt
        val (xs, ys, zs, ms) = readPoints(bb, numPoints, hasZ, hasM)
        gf.createMultiPoint(coordinates(xs, ys, zs, ms, 0, numPoints).map(c => gf.createPoint(c)))
      case baseType@(GeometryType.ARC | GeometryType.POLYGON) =>
        bb.position(bb.position() + 32)
        val numParts = bb.getInt
        val numPoints = bb.getInt
        val parts = Array.fill(numParts)(bb.getInt) :+ numPoints
        val (xs, ys, zs, ms) = readPoints(bb, numPoints, hasZ, hasM)
        val partCoords = (0 until numParts).map(i => coordinates(xs, ys, zs, ms, parts(i), parts(i + 1)))
        if (baseType == GeometryType.ARC)
          gf.createMultiLineString(partCoords.map(c => gf.createLineString(c)).toArray)
        else
          toMultiPolygon(partCoords, gf)
      case _ =>
        throw NotSupportException(s"不支持当前图斑类型:$shapeType")
    }
  }

  private def readPoints(bb: ByteBuffer, numPoints: Int, hasZ: Boolean, hasM: Boolean):
  (Array[Double], Array[Double], Array[Double], Array[Double]) = {
    val xs = new Array[Double](numPoints)
    val ys = new Array[Double](numPoints)
    for (i <- 0 until numPoints) {
      xs(i) = bb.getDouble
      ys(i) = bb.getDouble
    }
    // each of the z and m blocks is a range (2 doubles) followed by one double per point
    def readBlock(): Array[Double] = {
      bb.position(bb.position() + 16)
      Array.fill(numPoints)(bb.getDouble)
    }
    val zs = if (hasZ) readBlock() else null
    // the m block is optional in Z types
    val ms = if (hasM && bb.remaining() >= 16 + 8 * numPoints) readBlock() else null
    (xs, ys, zs, ms)
  }

  private def coordinates(xs: Array[Double], ys: Array[Double], zs: Array[Double], ms: Array[Double],
                          start: Int, end: Int): Array[Coordinate] = {
    val hasM = ms != null && ms.slice(start, end).exists(_ >= NO_DATA)
    (start until end).map(i => {
      val m = if (hasM && ms(i) >= NO_DATA) ms(i) else Double.NaN
      if (zs != null && hasM) new CoordinateXYZM(xs(i), ys(i), zs(i), m)
      else if (zs != null) new Coordinate(xs(i), ys(i), zs(i))
      else if (hasM) new CoordinateXYM(xs(i), ys(i), m)
      else new Coordinate(xs(i), ys(i))
    }).toArray
  }

  /**
   * 顺时针的环为外环, 逆时针的环为内环并归入包含它的外环; 找不到外环的内环单独成面
   */
  private def toMultiPolygon(partCoords: Seq[Array[Coordinate]], gf: GeometryFactory): MultiPolygon = {
    val shells = ArrayBuffer[LinearRing]()
    val holes = ArrayBuffer[LinearRing]()
    partCoords.foreach(coords => {
      val closed = if (coords.nonEmpty && !coords.head.equals2D(coords.last)) coords :+ coords.head.copy() else coords
      if (closed.length >= 4) {
        val ring = gf.createLinearRing(closed)
        if (Orientation.isCCW(closed)) holes.append(ring) else shells.append(ring)
      }
    })
    val shellHoles = shells.map(_ => ArrayBuffer[LinearRing]())
    holes.foreach(hole => {
      val shellIndex = shells.indexWhere(shell =>
        shell.getEnvelopeInternal.covers(hole.getEnvelopeInternal) &&
          PointLocation.isInRing(hole.getCoordinateN(0), shell.getCoordinates))
      if (shellIndex >= 0) shellHoles(shellIndex).append(hole)
      else {
        shells.append(hole)
        shellHoles.append(ArrayBuffer[LinearRing]())
      }
    })
    gf.createMultiPolygon(shells.indices.map(i =>
      gf.createPolygon(shells(i), shellHoles(i).toArray)).toArray)
  }
}
