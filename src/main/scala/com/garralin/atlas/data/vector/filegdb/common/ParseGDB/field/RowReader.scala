/*
 * Decodes one File Geodatabase row from a ByteBuffer. RowReader builds one FieldReader per field
 * type code when it is constructed, and getValue dispatches to the reader at a field's index. Each
 * reader reads from the buffer's current position and leaves it just past the field. Callers must
 * therefore call getValue in field order on a buffer positioned at that field. Variable-length
 * fields start with a varuint byte count that is checked against the bytes remaining.
 */
package com.garralin.atlas.data.vector.filegdb.common.ParseGDB.field

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util

import com.garralin.atlas.data.vector.common.crs.FIND_SRID
import com.garralin.atlas.common.error.NotSupportException
import com.garralin.atlas.common.io.RichByteBuffer
import com.garralin.atlas.common.error.IoException
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.vector.serialization.common.{GeometryDeserializer, GeometryDeserializerFactory}
import com.garralin.atlas.data.vector.serialization.esri.filegdb.FileGdbGeometryDeserializer
import org.opengis.feature.`type`.AttributeDescriptor
import org.locationtech.jts.geom.{Geometry, GeometryFactory, PrecisionModel}

import scala.collection.JavaConverters._

/**
 * 每种类型的key的具体读取规则
 */
trait FieldReader[T] {
  def readValue(byteBuffer: ByteBuffer,oid:Int): T
}

/**
 * Fixed-width readers take 2, 4, 4 or 8 bytes in the buffer's current byte order, which this code
 * never sets.
 */
class Int16Reader extends FieldReader[Short] {
  override def readValue(byteBuffer: ByteBuffer,oid:Int): Short = byteBuffer.getShort()
}

class Int32Reader extends FieldReader[Int] {
  override def readValue(byteBuffer: ByteBuffer,oid:Int): Int = byteBuffer.getInt()
}

class Float32Reader extends FieldReader[Float] {
  override def readValue(byteBuffer: ByteBuffer,oid:Int): Float = byteBuffer.getFloat()
}

class Float64Reader extends FieldReader[Double] {
  override def readValue(byteBuffer: ByteBuffer,oid:Int): Double = byteBuffer.getDouble()
}

class TimestampReader extends FieldReader[java.util.Date] {
  override def readValue(byteBuffer: ByteBuffer,oid:Int): util.Date = {
    //这里据说是固定按照1899-12-30为基准,所以推算1970-01-01相差25569天
    val dfVal = byteBuffer.getDouble()
    // The stored value is a day count, so 25570.5 gives 1.5 days, 129600 seconds and a Date of
    // 129600000 ms.
    val dfSeconds = (dfVal - 25569.0) * 3600 * 24
    // Rejects NaN and infinite results before they are converted.
    if(dfSeconds.isNaN || dfSeconds < Double.MinValue + 1000 || dfSeconds > Double.MaxValue)
      throw  IoException("读取到的默认时间的值无法转化为时间类型")

    // toLong truncates fractional seconds, so sub-second precision is dropped.
    new java.util.Date(dfSeconds.toLong * 1000)
  }
}

class StringReader extends FieldReader[String] {
  override def readValue(byteBuffer: ByteBuffer,oid:Int): String = {
    val fieldSize = byteBuffer.readVarUInt()
    // A length longer than the remaining bytes throws before any array is allocated.
    if (fieldSize < 0 || fieldSize > byteBuffer.remaining())
      throw IoException(s"字段长度超出数据范围:$fieldSize")
    val stringBytes = new Array[Byte](fieldSize.toInt)
    try{
      byteBuffer.get(stringBytes)
    } catch {
      case ex:Throwable => println(1)
    }

    new String(stringBytes,StandardCharsets.UTF_8)
  }
}

class OIDReader extends FieldReader[Int] {
  /**
   * Consumes no bytes; the value is the oid the caller passes in.
   */
  override def readValue(byteBuffer: ByteBuffer,oid:Int): Int = oid
}

class BinaryReader extends FieldReader[Array[Byte]] {
  override def readValue(byteBuffer: ByteBuffer,oid:Int): Array[Byte] = {
    val fieldSize = byteBuffer.readVarUInt()
    if (fieldSize < 0 || fieldSize > byteBuffer.remaining())
      throw IoException(s"字段长度超出数据范围:$fieldSize")
    val stringBytes = new Array[Byte](fieldSize.toInt)
    byteBuffer.get(stringBytes)
    stringBytes
  }
}

class UUIDReader extends FieldReader[String] {
  override def readValue(byteBuffer: ByteBuffer,oid:Int): String = {
    //前三段按小端存储,需要反转字节顺序再输出
    val b:Array[Byte] = new Array[Byte](16)
    byteBuffer.get(b)
    // Prints a braced GUID with the first 4, next 2 and next 2 bytes reversed and the last 8 kept
    // in order, so bytes 00 01 02 03 04 05 06 07 08 09 begin {03020100-0504-0706-0809-.
    f"{${b(3)}%02X${b(2)}%02X${b(1)}%02X${b(0)}%02X-${b(5)}%02X${b(4)}%02X-${b(7)}%02X${b(6)}%02X-${b(8)}%02X${b(9)}%02X-${b(10)}%02X${b(11)}%02X${b(12)}%02X${b(13)}%02X${b(14)}%02X${b(15)}%02X}"
  }
}

class GeometryReader(userMap:util.Map[AnyRef,AnyRef],srid:Int) extends FieldReader[Geometry] with LazyLogging {
  val geometryDeserializer = getDeserializer
  /**
   * Every geometry from this reader shares this factory, so it carries the srid found from the
   * descriptor's CRS.
   */
  val gf = new GeometryFactory(new PrecisionModel(),srid)

  def getDeserializer:GeometryDeserializer = {
    // User data entries are cast to String pairs, and the deserializer key is always overridden to
    // select the FileGDB deserializer.
    val gdParams = userMap.asScala.toMap.asInstanceOf[Map[String, String]] ++
      Map(GeometryDeserializer.DESERIALIZER -> FileGdbGeometryDeserializer.FILE_GDB)

    GeometryDeserializerFactory.getDeserializer(gdParams)
  }

  override def readValue(byteBuffer: ByteBuffer,oid:Int): Geometry = {
    val geometryLength = byteBuffer.readVarUInt()
    // Taken after the length varuint, so geometryLength covers the type varuint plus the shape
    // body.
    val startPosition = byteBuffer.position()

    val geometryType = byteBuffer.readVarUInt().toInt

    val geometry = geometryDeserializer.deserializer(byteBuffer, geometryType,gf)

    val endPosition = byteBuffer.position()
    //有可能geometry没有读满这块的数组，但是需要整块数据按照说明的长度读取
    if(endPosition-startPosition < geometryLength) {
      val remainLength = geometryLength - (endPosition - startPosition)
      if (remainLength > byteBuffer.remaining())
        throw IoException(s"几何长度超出数据范围:$geometryLength")
      byteBuffer.get(new Array[Byte](remainLength.toInt))
    }

    geometry
  }
}

class RowReader(attributeDescriptors:Seq[AttributeDescriptor],fieldTypes:Seq[Byte]) {
  /**
   * Indexed like fieldTypes and attributeDescriptors.
   */
  val fieldReaders:Array[FieldReader[_]] = init()

  def init():Array[FieldReader[_]] = {
    val tmpReaders = new Array[FieldReader[_]](fieldTypes.length)

    for(i <- fieldTypes.indices){
      val fieldReader = fieldTypes(i) match {
        case HeaderFieldParser.GDBType.INT16 => new Int16Reader
        case HeaderFieldParser.GDBType.INT32 => new Int32Reader
        case HeaderFieldParser.GDBType.FLOAT32 => new Float32Reader
        case HeaderFieldParser.GDBType.FLOAT64 => new Float64Reader
        case HeaderFieldParser.GDBType.DATE => new TimestampReader
        case HeaderFieldParser.GDBType.STRING => new StringReader
        case HeaderFieldParser.GDBType.OID => new OIDReader
        // For a SHAPE field, the descriptor at the same index must be a GeometryDescriptor, or the
        // cast throws ClassCastException.
        case HeaderFieldParser.GDBType.SHAPE => new GeometryReader(attributeDescriptors(i).getUserData,
          FIND_SRID(attributeDescriptors(i).asInstanceOf[org.opengis.feature.`type`.GeometryDescriptor].getCoordinateReferenceSystem))
        case HeaderFieldParser.GDBType.BINARY =>new BinaryReader
        case HeaderFieldParser.GDBType.UUID | HeaderFieldParser.GDBType.GUID => new UUIDReader
        // XML is read as a length-prefixed UTF-8 string, the same way as STRING.
        case HeaderFieldParser.GDBType.XML => new StringReader
        // Unknown type codes fail when the RowReader is built, not when a row is read.
        case _ => throw NotSupportException(s"不支持当前类型的数据格式解析:${fieldTypes(i)}")
      }

      tmpReaders(i ) = fieldReader
    }
    tmpReaders
  }

  def getValue(byteBuffer: ByteBuffer, fieldIndex:Int,oid:Int): AnyRef = {
    // Boxes primitive results such as Short or Double into AnyRef; an index beyond fieldTypes
    // throws ArrayIndexOutOfBoundsException.
    fieldReaders(fieldIndex).readValue(byteBuffer,oid).asInstanceOf[AnyRef]
  }
}
