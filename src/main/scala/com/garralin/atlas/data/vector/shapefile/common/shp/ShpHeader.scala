/*
 * Reads, writes and JSON round-trips the fixed 100-byte shapefile main header. read seeks to the
 * start and consumes 28 big-endian bytes (file code, five unused ints, length) and then 72
 * little-endian bytes (version, shape type, bounds and a 32-byte tail it ignores). It rejects a
 * wrong file code or version. write emits the same layout, with zeros in the unused slots. The
 * companion builds headers from an envelope, and a json4s serializer maps all eight fields to and
 * from one JSON object.
 */
package com.garralin.atlas.data.vector.shapefile.common.shp

import java.nio.ByteOrder

import com.garralin.atlas.common.error.IoException
import com.garralin.atlas.common.io.{StandardInput, StandardOutput}
import com.garralin.atlas.data.vector.serialization.common.GeometryType
import org.json4s.JsonAST.{JDouble, JInt, JLong, JObject}
import org.json4s.jackson.Serialization
import org.json4s.{CustomSerializer, DefaultFormats, Formats}
import org.locationtech.jts.geom.Envelope

/**
 * ShapeFile头文件
 */
class ShpHeader {
  import com.garralin.atlas.common.io.RichStandardInput

  private var fileCode: Int = -1
  private var fileLength: Long = -1L
  private var shapeType: Int = GeometryType.UNDEFINED
  private var version: Int = -1
  var minX: Double = _
  var minY: Double = _
  var maxX: Double = _
  var maxY: Double = _

  /**
   * Built once, on first access, with Envelope's (x1, x2, y1, y2) argument order; later changes to
   * the min/max fields, including a read after that access, do not change it.
   */
  lazy val envelope = {
    new Envelope(minX, maxX, minY, maxY)
  }

  def this(geometryType: Int,
           fileLength: Long,
           minX: Double,
           minY: Double,
           maxX: Double,
           maxY: Double) = {
    this()

    this.shapeType = geometryType
    this.fileLength = fileLength
    this.minX = minX
    this.minY = minY
    this.maxX = maxX
    this.maxY = maxY
  }

  def read(standardInput: StandardInput): Unit = {
    if (standardInput.position() != 0) {
      standardInput.seek(0)
    }

    // These 28 bytes hold the file code, five unused ints and the length field, all big-endian.
    var byteBuffer = standardInput.getByteBuffer(28, ByteOrder.BIG_ENDIAN)

    fileCode = byteBuffer.getInt
    checkMagic()

    // Skips the five unused ints (20 bytes) between the file code and the length.
    byteBuffer.position(byteBuffer.position() + 20)
    // The length is an unsigned count of 16-bit words, kept in words as write and the writers
    // expect: the mask keeps values above Int.MaxValue positive, e.g. 50 for a header-only file.
    fileLength = byteBuffer.getInt & 0xFFFFFFFFL

    // The remaining 72 header bytes are little-endian; the last 32 of them, after maxY, are left
    // unread.
    byteBuffer = standardInput.getByteBuffer(72, ByteOrder.LITTLE_ENDIAN)
    version = byteBuffer.getInt
    checkVersion()

    shapeType = byteBuffer.getInt
    minX = byteBuffer.getDouble
    minY = byteBuffer.getDouble
    maxX = byteBuffer.getDouble
    maxY = byteBuffer.getDouble

    byteBuffer.clear()
  }

  import com.garralin.atlas.common.io.RichStandardOutput

  def write(standardOutput: StandardOutput): Unit = {
    standardOutput.writeInt(ShpHeader.MAGIC, ByteOrder.BIG_ENDIAN)

    for (_ <- 0 until 5) {
      standardOutput.writeInt(0, ByteOrder.BIG_ENDIAN)
    }

    standardOutput.writeInt(fileLength.toInt, ByteOrder.BIG_ENDIAN)

    standardOutput.writeInt(ShpHeader.VERSION, ByteOrder.LITTLE_ENDIAN)
    standardOutput.writeInt(shapeType, ByteOrder.LITTLE_ENDIAN)

    standardOutput.writeDouble(minX, ByteOrder.LITTLE_ENDIAN)
    standardOutput.writeDouble(minY, ByteOrder.LITTLE_ENDIAN)
    standardOutput.writeDouble(maxX, ByteOrder.LITTLE_ENDIAN)
    standardOutput.writeDouble(maxY, ByteOrder.LITTLE_ENDIAN)

    // Eight zero ints fill the final 32 bytes, so 28 + 40 + 32 gives the full 100-byte header.
    for (_ <- 0 until 8) {
      standardOutput.writeInt(0, ByteOrder.BIG_ENDIAN)
    }
  }

  private def checkVersion(): Unit = {
    if (version != ShpHeader.VERSION) {
      val msg = s"不支持当前版本${version}，期望版本为:${ShpHeader.VERSION}"
      throw IoException(msg)
    }
  }

  private def checkMagic(): Unit = {
    if (fileCode != ShpHeader.MAGIC) {
      val msg = s"错误的常量，期望值为${ShpHeader.MAGIC}, " +
        s"实际值为${fileCode}"
      throw IoException(msg)
    }
  }

  def getFileLength: Long = fileLength

  def getShapeType: Int = shapeType

  def getEnvelope: Envelope = envelope
}

object ShpHeader {
  def apply(): ShpHeader = new ShpHeader()

  /**
   * Only the bounds are set; the shape type stays UNDEFINED and fileLength stays -1.
   */
  def apply(envelope: Envelope): ShpHeader = {
    val shpHeader = new ShpHeader()

    shpHeader.minX = envelope.getMinX
    shpHeader.maxX = envelope.getMaxX
    shpHeader.minY = envelope.getMinY
    shpHeader.maxY = envelope.getMaxY

    shpHeader
  }

  def apply(geometryType: Int,
            fileLength: Long,
            envelope: Envelope):
  ShpHeader = {
    new ShpHeader(
      geometryType,
      fileLength,
      envelope.getMinX,
      envelope.getMinY,
      envelope.getMaxX,
      envelope.getMaxY)
  }

  val MAGIC = 9994

  val VERSION = 1000

  class ShpHeaderSerializer
    extends CustomSerializer[ShpHeader](format => (
      {
        // Matches only an object with exactly these eight fields in this order; any other shape
        // falls through to a default header.
        case JObject(List(
        ("fileCode", JInt(fileCode)),
        ("fileLength", JInt(fileLength)),
        ("shapeType", JInt(shapeType)),
        ("version", JInt(version)),
        ("minX", JDouble(minX)),
        ("minY", JDouble(minY)),
        ("maxX", JDouble(maxX)),
        ("maxY", JDouble(maxY))
        )) =>
          val shpHeader = new ShpHeader(
            shapeType.toInt,
            fileLength.toLong,
            minX, minY,
            maxX, maxY)

          // fileCode and version are not constructor parameters, so they are assigned after
          // construction, which the companion can do on private fields.
          shpHeader.fileCode = fileCode.toInt
          shpHeader.version = version.toInt

          shpHeader
        case _ => new ShpHeader()
      },
      {
        case x: ShpHeader =>
          JObject(
            "fileCode" -> JInt(x.fileCode),
            "fileLength" -> JLong(x.fileLength),
            "shapeType" -> JInt(x.shapeType),
            "version" -> JInt(x.version),
            "minX" -> JDouble(x.minX),
            "minY" -> JDouble(x.minY),
            "maxX" -> JDouble(x.maxX),
            "maxY" -> JDouble(x.maxY)
          )
      }
    ))

  /**
   * Each call builds a fresh Formats with DefaultFormats plus the custom serializer; deserialize
   * uses the same pairing, so the field names match.
   */
  def serialize(shpHeader: ShpHeader): String = {
    implicit val formats: Formats = DefaultFormats + new ShpHeaderSerializer()
    Serialization.write(shpHeader)
  }

  def deserialize(shpHeaderString: String): ShpHeader = {
    implicit val formats: Formats = DefaultFormats + new ShpHeaderSerializer()
    Serialization.read[ShpHeader](shpHeaderString)
  }
}
