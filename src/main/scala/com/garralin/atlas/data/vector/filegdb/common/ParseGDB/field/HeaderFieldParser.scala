/*
 * Reads a file geodatabase table's field definitions from a little-endian stream and turns each
 * one into an AttributeDescriptor. readField reads the name, the optional alias and a type byte,
 * then hands off to a per-type reader that consumes the rest of that field's bytes. All readers
 * share the stream position, so each must read exactly its field's layout for the next readField
 * call to start on the next field. Every descriptor carries the alias under FieldOpt.FIELD_ALIAS.
 * The shape reader also stores coordinate origins, scales and the geometry type as strings in the
 * user data.
 */
package com.garralin.atlas.data.vector.filegdb.common.ParseGDB.field

import java.util
import java.util.Date
import java.io.ByteArrayOutputStream
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import com.garralin.atlas.common.error.{IoException, NotSupportException}
import com.garralin.atlas.common.io.{RichStandardInput, StandardInput}
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.vector.common.crs.GET_CRS_WKT
import com.garralin.atlas.data.vector.common.feature.sft.SimpleFeatureTypeUtils
import com.garralin.atlas.data.vector.serialization.esri.filegdb.FileGdbGeometryDeserializer.GDBGeometryMeta
import org.json4s.JsonDSL._
import org.json4s.jackson.Serialization
import org.json4s.DefaultFormats
import org.locationtech.jts.geom.{Envelope, Geometry}
import org.opengis.feature.`type`.AttributeDescriptor

import scala.collection.mutable

object HeaderFieldParser  extends LazyLogging{

  /**
   * Type codes as they appear in the field's type byte; readField matches that byte against these
   * values, and RASTER has no case there.
   */
  private[filegdb] object GDBType {
    // 2字节整数,数字范围在-32768~32767之间
    val INT16 = 0x0000
    // 4字节整数，数字范围在-2147483648~2147483647之间
    val INT32 = 0x0001
    // 单精度浮点数，负数范围在-3.4028235E+38至-1.1754944E-38，正数在1.1754944E-38至3.4028235E+38
    val FLOAT32 = 0x0002
    // 双精度浮点数
    val FLOAT64 = 0x0003
    //文本，还需要包括字符串最大的长度
    val STRING = 0x0004
    //日期，通过浮点数来表示，从1899年12月30日0点开始计算，一直累加到输入日期，从而得到日期数字
    val DATE = 0x0005
    // 对象id，对象的流水号
    val OID = 0x0006
    //空间要素
    val SHAPE = 0x0007
    // 二进制数据
    val BINARY = 0x0008
    // 栅格数据对象
    val RASTER = 0x0009
    /** UUID string    */
    val UUID = 0x000A
    /** GUID string    */
    val GUID = 0x000B
    /** XML document */
    val XML = 0x000C
  }
  /**
   * User-data keys shared by all descriptors built here; FIELD_ALIAS is the key under which every
   * reader stores the field alias.
   */
  object FieldOpt{
    val FIELD_ALIAS = "field.alias"
  }
  /**
   * 解析FieldArray
   */
  def readField(standardInput: StandardInput, geomType: Int, geomProp: Int): (AttributeDescriptor, Byte) = {
    // nameLen is passed straight to readUTF16String, so it counts UTF-16 characters, not bytes.
    val nameLen = standardInput.readUnsignedByte(ByteOrder.LITTLE_ENDIAN)
    val name = standardInput.readUTF16String(nameLen, ByteOrder.LITTLE_ENDIAN)

    val aliasLen = standardInput.readUnsignedByte(ByteOrder.LITTLE_ENDIAN)
    // When aliasLen is 0 no alias bytes follow, and the alias falls back to the field name, so
    // FIELD_ALIAS is never empty for a named field.
    var alias = name
    if (aliasLen > 0)
      alias = standardInput.readUTF16String(aliasLen, ByteOrder.LITTLE_ENDIAN)

    val fieldType = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    var attribute: AttributeDescriptor = null
    // Each branch reads the remainder of this field's definition; the geometry type and properties
    // arguments are used only by the SHAPE branch.
    fieldType match {
      case GDBType.INT16 =>
        attribute = toFieldInt16(standardInput, name, alias)
      case GDBType.INT32 =>
        attribute = toFieldInt32(standardInput, name, alias)
      case GDBType.FLOAT32 =>
        attribute = toFieldFloat32(standardInput, name, alias)
      case GDBType.FLOAT64 =>
        attribute = toFieldFloat64(standardInput, name, alias)
      case GDBType.DATE =>
        attribute = toFieldTimestamp(standardInput, name, alias)
      case GDBType.STRING =>
        attribute = toFieldString(standardInput, name, alias)
      case GDBType.OID =>
        attribute = toFieldOID(standardInput, name, alias)
      case GDBType.SHAPE =>
        attribute = toFieldGeom(standardInput, name, alias, geomType, geomProp)
      case GDBType.BINARY =>
        attribute = toFieldBinary(standardInput, name, alias)
      case GDBType.UUID | GDBType.GUID =>
        attribute = toFieldUUID(standardInput, name, alias)
      case GDBType.XML =>
        attribute = toFieldXML(standardInput, name, alias)
      // Any other code, RASTER included, stops parsing with the header values read so far
      // serialized as JSON, because the field's remaining length is unknown and the stream can't
      // be resynchronised.
      case _ =>
        val jObject = ("name" -> name) ~
          ("nameLen" -> nameLen) ~
          ("alias" -> alias) ~
          ("aliasLen" -> aliasLen) ~
          ("fieldType" -> fieldType)
        throw NotSupportException("Not support this field : " +
          Serialization.write(jObject)(DefaultFormats))
    }
    (attribute, fieldType)
  }

  /**
   * Layout is width byte, flags byte, default-length byte, then the default bytes when flags bit 2
   * is set; flags bit 0 marks the field nullable.
   */
  private def toFieldFloat32(standardInput: StandardInput, name: String, alias: String): AttributeDescriptor = {
    val len = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val flags = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val defaultValueLength = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    var defaultValue:AnyRef= null
    val nullable = (flags & 1) == 1
    // Example: flags 5 (binary 101) gives nullable true and a default present; flags 1 gives
    // nullable with no default bytes to read.
    if ((flags & (1 << 2)) != 0) {
      if (defaultValueLength > 0) {
        // A default is decoded only when its length matches the 4-byte float; any other positive
        // length is skipped, so the stream still lands on the next field.
        if (defaultValueLength == 4)
          defaultValue = standardInput.readFloat(ByteOrder.LITTLE_ENDIAN).asInstanceOf[java.lang.Float]
        else
          standardInput.skip(defaultValueLength)
      }
    }

    val userMap = new util.HashMap[AnyRef, AnyRef]()
    userMap.put(FieldOpt.FIELD_ALIAS, alias)

    SimpleFeatureTypeUtils.createAttributeDescriptor(name, classOf[java.lang.Float], userMap, defaultValue, len,
      isNillable = nullable)
  }

  /**
   * Same layout as the float reader, but the default is decoded only when it is 8 bytes long and
   * is boxed as java.lang.Double.
   */
  private def toFieldFloat64(standardInput: StandardInput, name: String, alias: String):AttributeDescriptor = {
    val len = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val flags = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val defaultValueLength = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    var defaultValue:AnyRef= null
    val nullable = (flags & 1) == 1
    if ((flags & (1 << 2)) != 0) {
      if (defaultValueLength > 0) {
        if (defaultValueLength == 8)
          defaultValue = standardInput.readDouble(ByteOrder.LITTLE_ENDIAN).asInstanceOf[java.lang.Double]
        else
          standardInput.skip(defaultValueLength)
      }
    }

    val userMap = new util.HashMap[AnyRef, AnyRef]()
    userMap.put(FieldOpt.FIELD_ALIAS, alias)

    SimpleFeatureTypeUtils.createAttributeDescriptor(name, classOf[java.lang.Double], userMap, defaultValue, len,
      isNillable = nullable)
  }

  /**
   * Same width/flags/default-length layout; the default is decoded as a little-endian short only
   * when its length is 2, otherwise it is skipped.
   */
  private def toFieldInt16(standardInput: StandardInput, name: String, alias: String):AttributeDescriptor = {
    val len = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val flags = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val defaultValueLength = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    var defaultValue:AnyRef= null
    val nullable = (flags & 1) == 1
    if ((flags & (1 << 2)) != 0) {
      if (defaultValueLength > 0) {
        if (defaultValueLength == 2)
          defaultValue = standardInput.readShort(ByteOrder.LITTLE_ENDIAN).asInstanceOf[java.lang.Short]
        else
          standardInput.skip(defaultValueLength)
      }
    }

    val userMap = new util.HashMap[AnyRef, AnyRef]()
    userMap.put(FieldOpt.FIELD_ALIAS, alias)

    SimpleFeatureTypeUtils.createAttributeDescriptor(name, classOf[java.lang.Short], userMap,defaultValue,len,
      isNillable = nullable)
  }

  /**
   * Same layout again; only a 4-byte default is read as an Integer, and other positive lengths are
   * skipped.
   */
  private def toFieldInt32(standardInput: StandardInput, name: String, alias: String):AttributeDescriptor = {
    val len = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val flags = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val defaultValueLength = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    var defaultValue:AnyRef= null
    val nullable = (flags & 1) == 1
    if ((flags & (1 << 2)) != 0) {
      if (defaultValueLength > 0) {
        if (defaultValueLength == 4)
          defaultValue = standardInput.readInt(ByteOrder.LITTLE_ENDIAN).asInstanceOf[Integer]
        else
          standardInput.skip(defaultValueLength)
      }
    }

    val userMap = new util.HashMap[AnyRef, AnyRef]()
    userMap.put(FieldOpt.FIELD_ALIAS, alias)

    SimpleFeatureTypeUtils.createAttributeDescriptor(name, classOf[Integer], userMap,defaultValue,len,
      isNillable = nullable)
  }

  /**
   * Binary fields carry only a width byte and a flags byte, with no default-length byte, so
   * exactly two bytes are consumed and the default stays null.
   */
  private def toFieldBinary(standardInput: StandardInput, name: String, alias: String):AttributeDescriptor = {
    val len = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val flags = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val defaultValue:AnyRef= null
    val nullable = (flags & 1) == 1

    val userMap = new util.HashMap[AnyRef, AnyRef]()
    userMap.put(FieldOpt.FIELD_ALIAS, alias)

    SimpleFeatureTypeUtils.createAttributeDescriptor(name, classOf[Array[Byte]],userMap,defaultValue,len,
      isNillable = nullable)
  }

  /**
   * Shared by UUID and GUID codes; reads the same two bytes as the binary reader and exposes the
   * value as a String.
   */
  private def toFieldUUID(standardInput: StandardInput, name: String, alias: String):AttributeDescriptor = {
    val len = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val flags = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val defaultValue:AnyRef= null
    val nullable = (flags & 1) == 1

    val userMap = new util.HashMap[AnyRef, AnyRef]()
    userMap.put(FieldOpt.FIELD_ALIAS, alias)

    SimpleFeatureTypeUtils.createAttributeDescriptor(name, classOf[String],userMap,defaultValue,len,
      isNillable = nullable)
  }

  /**
   * Also reads only the width and flags bytes, and types the field as String.
   */
  private def toFieldXML(standardInput: StandardInput, name: String, alias: String):AttributeDescriptor = {
    val len = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val flags = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val defaultValue:AnyRef= null
    val nullable = (flags & 1) == 1

    val userMap = new util.HashMap[AnyRef, AnyRef]()
    userMap.put(FieldOpt.FIELD_ALIAS, alias)

    SimpleFeatureTypeUtils.createAttributeDescriptor(name, classOf[String],userMap,defaultValue,len,
      isNillable = nullable)
  }

  /**
   * Unlike the other readers, the maximum length is a 4-byte int and the default length is a
   * variable-length unsigned integer.
   */
  private def toFieldString(standardInput: StandardInput, name: String, alias: String):AttributeDescriptor = {
    var len = standardInput.readInt(ByteOrder.LITTLE_ENDIAN)
    //String models are using a large value as max string length
    len = if (len >= 999999) -1 else len
    val flags = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val defaultValueLength = standardInput.readVarUInt(ByteOrder.LITTLE_ENDIAN)
    var defaultValue:AnyRef = null
    val nullable = (flags & 1) == 1
    if ((flags & (1 << 2)) != 0) {
      if (defaultValueLength > 0L) {
        // The default is copied byte by byte for defaultValueLength bytes and then decoded as
        // UTF-8, so the whole stored value is consumed whatever its size.
        val stringBytes = new ByteArrayOutputStream()
        var remaining = defaultValueLength
        while (remaining > 0L) {
          stringBytes.write(standardInput.readByte(ByteOrder.LITTLE_ENDIAN))
          remaining -= 1
        }
        defaultValue = new String(stringBytes.toByteArray, StandardCharsets.UTF_8)
      }
    }

    val userMap = new util.HashMap[AnyRef, AnyRef]()
    userMap.put(FieldOpt.FIELD_ALIAS, alias)

    SimpleFeatureTypeUtils.createAttributeDescriptor(name, classOf[String],userMap,defaultValue,len,
      isNillable = nullable)
  }

  /**
   * Same width/flags/default-length layout as the numeric readers, with an 8-byte double day count
   * as the default.
   */
  private def toFieldTimestamp(standardInput: StandardInput, name: String,alias:String):AttributeDescriptor = {
    val len = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val flags = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val defaultValueLength = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    var defaultValue:AnyRef = null
    val nullable = (flags & 1) == 1
    if ((flags & (1 << 2)) != 0) {
      if (defaultValueLength > 0) {
        if (defaultValueLength == 8) {
          val dfVal = standardInput.readDouble(ByteOrder.LITTLE_ENDIAN)
          // Convert a fractional day count (since 1899-12-30) into seconds since the epoch
          val dfSeconds = (dfVal - 25569.0) * 3600.0 * 24.0
          // NaN or out-of-range results abort with IoException instead of producing a meaningless
          // Date.
          if (dfSeconds.isNaN || dfSeconds < Double.MinValue + 1000 || dfSeconds > Double.MaxValue) {
            val message = "读取到的默认时间的值无法转化为时间类型"
            throw IoException(message)
          }

          defaultValue = new Date((dfSeconds * 1000).asInstanceOf[Long])
        } else {
          // A default of any length other than 8 is skipped unread, leaving the default null.
          standardInput.skip(defaultValueLength)
        }
      }
    }

    val userMap = new util.HashMap[AnyRef, AnyRef]()
    userMap.put(FieldOpt.FIELD_ALIAS, alias)

    SimpleFeatureTypeUtils.createAttributeDescriptor(name, classOf[Date],userMap,defaultValue,len,
      isNillable = nullable)
  }

  /**
   * Reads only width and flags, like the binary reader, and types the field as Integer.
   */
  private def toFieldOID(standardInput: StandardInput, name: String, alias: String):AttributeDescriptor = {
    val len = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val flags = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val defaultValue:AnyRef= null
    val nullable = (flags & 1) == 1

    val userMap = new util.HashMap[AnyRef, AnyRef]()
    userMap.put(FieldOpt.FIELD_ALIAS, alias)

    SimpleFeatureTypeUtils.createAttributeDescriptor(name, classOf[Integer],userMap,defaultValue,len,
      isNillable = nullable)
  }

  /**
   * The order of reads below follows the shape field layout: every optional double is read only
   * when its flag says it is present, so the order of the conditions decides where the next field
   * starts.
   */
  private def toFieldGeom(standardInput: StandardInput, name: String, alias: String, geometryType: Int, geometryProp: Int):AttributeDescriptor = {
    logger.info(s"读取gdb的图形字段名称为:${name}")
    val version = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    val nullable = ((standardInput.readByte(ByteOrder.LITTLE_ENDIAN) & 1) == 1)

    // srLen is a byte count, so it is halved for the UTF-16 reader; for example 20 bytes yield 10
    // characters of spatial-reference text.
    val srLen = standardInput.readShort(ByteOrder.LITTLE_ENDIAN)
    val srChars = srLen/2
    val sr = standardInput.readUTF16String(srChars, ByteOrder.LITTLE_ENDIAN)
    var crs = GET_CRS_WKT(sr)

    val zAndM = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)
    var hasZ = false
    var hasM = false
    // Only 5 (Z) and 7 (Z and M) switch dimensions on; any other value leaves both off.
    zAndM match {
      case 5 => hasZ = true; hasM = false
      case 7 => hasZ = true; hasM = true
      case _ => hasZ = false; hasM = false
    }

    val xOrig = standardInput.readDouble(ByteOrder.LITTLE_ENDIAN)
    val yOrig = standardInput.readDouble(ByteOrder.LITTLE_ENDIAN)

    val xyScale = standardInput.readDouble(ByteOrder.LITTLE_ENDIAN)
    // M origin and scale come before Z origin and scale in the stream, and each pair is present
    // only for its own dimension.
    val mOrig = if(hasM) standardInput.readDouble(ByteOrder.LITTLE_ENDIAN) else 0
    val mScale = if(hasM) standardInput.readDouble(ByteOrder.LITTLE_ENDIAN) else 0

    val zOrig = if(hasZ) standardInput.readDouble(ByteOrder.LITTLE_ENDIAN) else 0
    val zScale = if(hasZ) standardInput.readDouble(ByteOrder.LITTLE_ENDIAN) else 0

    //xy容差
    val xyTolerance = standardInput.readDouble(ByteOrder.LITTLE_ENDIAN)
    // The tolerances follow the same M-then-Z order, each read only when its dimension is on.
    val mTolerance = if(hasM) standardInput.readDouble(ByteOrder.LITTLE_ENDIAN) else 0
    val zTolerance = if(hasZ) standardInput.readDouble(ByteOrder.LITTLE_ENDIAN) else 0

    val xmin = standardInput.readDouble(ByteOrder.LITTLE_ENDIAN)
    val ymin = standardInput.readDouble(ByteOrder.LITTLE_ENDIAN)
    val xmax = standardInput.readDouble(ByteOrder.LITTLE_ENDIAN)
    val ymax = standardInput.readDouble(ByteOrder.LITTLE_ENDIAN)

    // Envelope takes x1, x2, y1, y2, so the min and max of each axis are passed together.
    var bbox = new Envelope(xmin, xmax, ymin, ymax)
    // The boxed Double.equals used here treats NaN as equal to NaN, so any NaN bound turns the
    // extent into an empty Envelope.
    if (java.lang.Double.NaN.equals(xmin) || java.lang.Double.NaN.equals(xmax) || java.lang.Double.NaN.equals(ymin)
      || java.lang.Double.NaN.equals(ymax)) {
      bbox = new Envelope()
    }

    // Bit 7 of the geometry properties adds two Z doubles and is also required for Z. Example:
    // zAndM 7 with properties 0x80 keeps hasZ but clears hasM, so only Z origin and scale reach
    // the user data.
    if ((geometryProp & (1 << 7)) != 0) {
      val ZAvgDist = standardInput.readDouble(ByteOrder.LITTLE_ENDIAN)
      val zMin = standardInput.readDouble(ByteOrder.LITTLE_ENDIAN)
    } else {
      hasZ = false
    }

    // Bit 6 does the same for M: two doubles are consumed when it is set, and hasM is cleared when
    // it is not.
    if ((geometryProp & (1 << 6))!= 0) {
      val MAvgDist = standardInput.readDouble(ByteOrder.LITTLE_ENDIAN)
      val MMin = standardInput.readDouble(ByteOrder.LITTLE_ENDIAN)
    } else {
      hasM = false
    }
    val zpresent = standardInput.readByte(ByteOrder.LITTLE_ENDIAN)


    // The grid-resolution count is unsigned and is followed by that many doubles; they are read to
    // move the stream past them.
    val nGridSizeCount = standardInput.readUnsignedInt(ByteOrder.LITTLE_ENDIAN)
    val m_adfSpatialIndexGridResolution = new mutable.ArrayBuffer[Double]()
    var i = 0L
    while (i < nGridSizeCount) {
      val dfGridResolution = standardInput.readDouble(ByteOrder.LITTLE_ENDIAN)
      m_adfSpatialIndexGridResolution.append(dfGridResolution)
      i += 1
    }

    val userMap = new util.HashMap[AnyRef, AnyRef]()
    userMap.put(FieldOpt.FIELD_ALIAS, alias)
    // Origins and scales are stored as strings under GDBGeometryMeta keys, so readers of this user
    // data must parse them back into numbers.
    userMap.put(GDBGeometryMeta.X_ORIG, xOrig + "")
    userMap.put(GDBGeometryMeta.XY_SCALE,xyScale + "")
    userMap.put(GDBGeometryMeta.Y_ORIG, yOrig + "")
    // Z and M entries are written only when both the dimension byte and the geometry-property bits
    // enabled them, so missing keys mean the dimension is absent.
    if(hasZ){
      userMap.put(GDBGeometryMeta.Z_ORIG, zOrig + "")
      userMap.put(GDBGeometryMeta.Z_SCALE, zScale + "")
    }
    if(hasM){
      userMap.put(GDBGeometryMeta.M_ORIG, mOrig + "")
      userMap.put(GDBGeometryMeta.M_SCALE, mScale + "")
    }
    userMap.put(GDBGeometryMeta.GEOMETRY_TYPE, geometryType + "")

    // The descriptor is typed as the generic Geometry class; the concrete kind is recorded only
    // through GEOMETRY_TYPE, together with the CRS resolved from the spatial-reference text and
    // the header extent.
    SimpleFeatureTypeUtils.createGeometryDescriptor(name, userMap, crs,
      bbox, classOf[Geometry], nullable)
  }
}
