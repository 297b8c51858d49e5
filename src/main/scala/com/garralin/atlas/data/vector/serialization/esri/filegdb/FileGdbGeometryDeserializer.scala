/*
 * Decodes the shape blob of a File Geodatabase geometry field, from just after its shape type,
 * into JTS points, multipoints, line strings and polygons. Every number in the blob is a varint:
 * a point stores unsigned values offset by one, the other shapes store their point count, part
 * count, bounding box and part sizes unsigned, then the coordinates as signed deltas. Values are
 * turned into coordinates with the origin and scale of the field header, which the factory hands
 * over through canProcess, so an instance serves one geometry field.
 */
package com.garralin.atlas.data.vector.serialization.esri.filegdb

import java.nio.ByteBuffer

import com.garralin.atlas.common.error.{IoException, NotSupportException}
import com.garralin.atlas.common.io.StandardInput
import com.garralin.atlas.data.vector.serialization.common.GeometryDeserializer
import com.garralin.atlas.data.vector.serialization.esri.filegdb.FileGdbGeometryDeserializer._
import org.locationtech.jts.algorithm.{Orientation, PointLocation}
import org.locationtech.jts.geom._

import scala.collection.mutable.ArrayBuffer

object FileGdbGeometryDeserializer {
  val FILE_GDB = "filegdb"

  /**
   * Keys of the geometry descriptor's user data written by the field header parser.
   */
  object GDBGeometryMeta {
    /**
     * canProcess requires the X/Y origin and the XY scale; the Z and M origin/scale pairs are
     * optional.
     */
    val X_ORIG = "gdb.geometry.x.orig"
    val Y_ORIG = "gdb.geometry.y.orig"
    val XY_SCALE = "gdb.geometry.xy.scale"
    val Z_ORIG = "gdb.geometry.z.orig"
    val Z_SCALE = "gdb.geometry.z.scale"
    val M_ORIG = "gdb.geometry.m.orig"
    val M_SCALE = "gdb.geometry.m.scale"
    val GEOMETRY_TYPE = "gdb.geometry.type"
  }

  // 图斑类型:点、多点、线、面
  private val POINT = Set(1, 9, 11, 21, 52)
  /**
   * Codes below 50 are looked up in WITH_Z and WITH_M instead of being split by arithmetic. For
   * example, 11 is a point with both Z and M, and 21 is a point with M only.
   */
  private val MULTIPOINT = Set(8, 18, 20, 28, 53)
  private val POLYLINE = Set(3, 10, 13, 23, 50)
  private val POLYGON = Set(5, 15, 19, 25, 51)
  private val WITH_Z = Set(9, 10, 11, 13, 15, 18, 19, 20)
  private val WITH_M = Set(11, 13, 15, 18, 21, 23, 25, 28)
  // 50以上的通用类型用高位标记z、m和曲线
  private val GENERAL_TYPE = 50
  /**
   * For general types, the high bits of the full geometry type word flag Z, M and curves, while
   * the low byte gives the shape kind.
   */
  private val HAS_Z = 0x80000000
  private val HAS_M = 0x40000000
  private val HAS_CURVES = 0x20000000
}

class FileGdbGeometryDeserializer extends GeometryDeserializer {
  /**
   * These fields are set by canProcess and read by every later decode. The defaults (origin 0,
   * scale 1) apply only when decoding runs without a successful canProcess.
   */
  private var xOrig = 0.0
  private var yOrig = 0.0
  private var xyScale = 1.0
  // (origin, scale), only when the field header declares them
  private var zParams: Option[(Double, Double)] = None
  private var mParams: Option[(Double, Double)] = None

  /**
   * Loads origins and scales only when the params name the filegdb deserializer. A missing X/Y
   * key, or a Z/M origin without its scale, throws NoSuchElementException; a non-numeric value
   * throws NumberFormatException.
   */
  override def canProcess(params: Map[String, String]): Boolean = {
    val isFileGdb = params.get(GeometryDeserializer.DESERIALIZER).contains(FILE_GDB)
    if (isFileGdb) {
      xOrig = params(GDBGeometryMeta.X_ORIG).toDouble
      yOrig = params(GDBGeometryMeta.Y_ORIG).toDouble
      xyScale = params(GDBGeometryMeta.XY_SCALE).toDouble
      zParams = params.get(GDBGeometryMeta.Z_ORIG).map(o => (o.toDouble, params(GDBGeometryMeta.Z_SCALE).toDouble))
      mParams = params.get(GDBGeometryMeta.M_ORIG).map(o => (o.toDouble, params(GDBGeometryMeta.M_SCALE).toDouble))
    }
    isFileGdb
  }

  override def deserializer(byteBuffer: ByteBuffer, geometryType: Int, gf: GeometryFactory): Geometry = {
    // Both entry points feed the same decoder one byte at a time; here, reading past the buffer's
    // limit throws BufferUnderflowException.
    read(() => byteBuffer.get(), geometryType, gf)
  }

  override def deserializer(standardInput: StandardInput, geometryType: Int, gf: GeometryFactory): Geometry = {
    // The one-byte array is reused for every read; a short read means the blob ended early.
    val oneByte = new Array[Byte](1)
    read(() => {
      if (standardInput.read(oneByte, 0, 1) != 1)
        throw IoException("几何数据不完整")
      oneByte(0)
    }, geometryType, gf)
  }

  private def read(nextByte: () => Byte, geometryType: Int, gf: GeometryFactory): Geometry = {
    // Each byte adds 7 bits, least significant group first, and the high bit is set while more
    // bytes follow. For example, bytes 0x96 0x01 give 22 + (1 << 7) = 150.
    def readVarUInt(): Long = {
      var result = 0L
      var shift = 0
      var b = 0
      do {
        b = nextByte()
        result |= (b & 0x7f).toLong << shift
        shift += 7
      } while ((b & 0x80) != 0)
      result
    }

    // 首字节:第7位为续位,第6位为符号位,低6位为数值
    def readVarInt(): Long = {
      // For example, 0x41 has the sign bit set and value 1, giving -1. The bytes 0x80 0x01 give
      // +64, because the second byte adds 1 << 6.
      var b: Int = nextByte()
      var result = (b & 0x3f).toLong
      val negative = (b & 0x40) != 0
      var shift = 6
      while ((b & 0x80) != 0) {
        b = nextByte()
        result |= (b & 0x7f).toLong << shift
        shift += 7
      }
      if (negative) -result else result
    }

    // The low byte selects the shape kind; the rest of the word is read only for general types.
    val shapeType = geometryType & 0xff
    val general = shapeType >= GENERAL_TYPE
    val hasZ = if (general) (geometryType & HAS_Z) != 0 else WITH_Z.contains(shapeType)
    val hasM = if (general) (geometryType & HAS_M) != 0 else WITH_M.contains(shapeType)
    // z、m在xy之后依次存放,字段头没有比例时不再读取
    val readZ = hasZ && zParams.isDefined
    // M values follow the Z values in the blob. If Z is present but its scale is unknown, the Z
    // values cannot be placed, so M is not read either and the coordinates stay 2D.
    val readM = hasM && mParams.isDefined && (!hasZ || readZ)

    def coordinate(x: Double, y: Double, z: Double, m: Double): Coordinate =
      if (readZ && readM) new CoordinateXYZM(x, y, z, m)
      else if (readZ) new Coordinate(x, y, z)
      else if (readM) new CoordinateXYM(x, y, m)
      else new Coordinate(x, y)

    // Shape type 0 is a null shape and yields null, not an empty geometry.
    if (shapeType == 0)
      return null

    if (POINT.contains(shapeType)) {
      // Point values are stored plus one, so a stored 0 marks an empty point. With x origin -400
      // and scale 10000, a stored 4000001 gives 4000000 / 10000 - 400 = 0.
      val xValue = readVarUInt()
      if (xValue == 0)
        return gf.createPoint()
      val x = (xValue - 1) / xyScale + xOrig
      val y = (readVarUInt() - 1) / xyScale + yOrig
      val z = if (readZ) (readVarUInt() - 1) / zParams.get._2 + zParams.get._1 else Double.NaN
      val m = if (readM) (readVarUInt() - 1) / mParams.get._2 + mParams.get._1 else Double.NaN
      return gf.createPoint(coordinate(x, y, z, m))
    }

    val isMultiPoint = MULTIPOINT.contains(shapeType)
    if (!isMultiPoint && !POLYLINE.contains(shapeType) && !POLYGON.contains(shapeType))
      throw NotSupportException(s"不支持当前图斑类型:$shapeType")

    // Multipoints store no part count and form one part. For general types with the curve bit set,
    // one extra value is read and discarded, and no curve segments are decoded.
    val numPoints = readVarUInt().toInt
    val numParts = if (isMultiPoint) 1 else readVarUInt().toInt
    if (general && (geometryType & HAS_CURVES) != 0)
      readVarUInt()
    // With no points, the result is an empty multi geometry of the shape's kind, and no bounding
    // box or part sizes are read.
    if (numPoints == 0) {
      return if (isMultiPoint) gf.createMultiPoint()
      else if (POLYLINE.contains(shapeType)) gf.createMultiLineString()
      else gf.createMultiPolygon()
    }
    //包围盒
    (0 until 4).foreach(_ => readVarUInt())
    // Only the first numParts - 1 sizes are stored, and the last part takes the remaining points.
    // For example, 10 points in three parts with stored sizes 4 and 3 give 4, 3, 3.
    val partSizes = new Array[Int](numParts)
    for (i <- 0 until numParts - 1)
      partSizes(i) = readVarUInt().toInt
    partSizes(numParts - 1) = numPoints - partSizes.sum

    val xs = new Array[Double](numPoints)
    val ys = new Array[Double](numPoints)
    // Coordinates are running sums of deltas: deltas 100, -20, 5 give stored x values 100, 80, 85
    // before origin and scale are applied.
    var dx = 0L
    var dy = 0L
    for (i <- 0 until numPoints) {
      dx += readVarInt()
      dy += readVarInt()
      xs(i) = dx / xyScale + xOrig
      ys(i) = dy / xyScale + yOrig
    }
    // Z and M deltas each start again from zero and follow all the XY pairs, with the Z block
    // before the M block. A dimension that is not read is filled with NaN.
    def readDeltas(params: Option[(Double, Double)], read: Boolean): Array[Double] = {
      val values = Array.fill(numPoints)(Double.NaN)
      if (read) {
        var d = 0L
        for (i <- 0 until numPoints) {
          d += readVarInt()
          values(i) = d / params.get._2 + params.get._1
        }
      }
      values
    }
    val zs = readDeltas(zParams, readZ)
    val ms = readDeltas(mParams, readM)
    val coordinates = (0 until numPoints).map(i => coordinate(xs(i), ys(i), zs(i), ms(i))).toArray

    if (isMultiPoint)
      return gf.createMultiPointFromCoords(coordinates)

    // scanLeft turns part sizes into offsets: sizes 4, 3 give 0, 4, 7, which slice the points into
    // [0,4) and [4,7).
    val parts = partSizes.scanLeft(0)(_ + _).sliding(2).map(r => coordinates.slice(r(0), r(1))).toArray
    if (POLYLINE.contains(shapeType)) {
      val lines = parts.map(gf.createLineString)
      // One part gives a plain LineString; several parts give a MultiLineString.
      if (lines.length == 1) lines.head else gf.createMultiLineString(lines)
    } else {
      // 外环为顺时针,内环(洞)为逆时针,洞归入包含它的外环
      val (holes, shells) = parts.map(gf.createLinearRing).partition(r => Orientation.isCCW(r.getCoordinateSequence))
      val polygons = (if (shells.isEmpty) holes else shells).map(shell => (shell, ArrayBuffer[LinearRing]()))
      if (shells.nonEmpty) {
        holes.foreach(hole => {
          // A hole goes to the first shell whose envelope covers the hole's envelope and which
          // contains the hole's first vertex; otherwise it goes to the first shell.
          polygons.find(p => p._1.getEnvelopeInternal.covers(hole.getEnvelopeInternal) &&
            PointLocation.isInRing(hole.getCoordinateN(0), p._1.getCoordinates))
            .getOrElse(polygons.head)._2.append(hole)
        })
      }
      val result = polygons.map(p => gf.createPolygon(p._1, p._2.toArray))
      // One polygon is returned as a Polygon; more than one as a MultiPolygon.
      if (result.length == 1) result.head else gf.createMultiPolygon(result)
    }
  }
}
