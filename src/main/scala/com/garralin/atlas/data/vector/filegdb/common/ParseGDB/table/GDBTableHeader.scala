/*
 * Parses a table file's header from a StandardInput into a GDBTableHeader, and converts that
 * header to and from JSON. readHeader must start at position 0. readFileHeader reads the fixed
 * prefix, seeks to the field block and returns the row count and body size. readHeader then reads
 * the layer block and hands each field definition to HeaderFieldParser in turn. The JSON form
 * keeps only the row count, type codes and offset, so the descriptors must be supplied again when
 * reading it back.
 */
package com.garralin.atlas.data.vector.filegdb.common.ParseGDB.table

import java.nio.ByteOrder
import com.garralin.atlas.common.error.{GSparkException, IoException, UnCatchException, VerificationException}
import com.garralin.atlas.common.io.{RichStandardInput, StandardInput}
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.vector.filegdb.common.ParseGDB.field.HeaderFieldParser
import org.apache.commons.codec.binary.Hex
import org.apache.commons.lang3.exception.ExceptionUtils
import org.json4s.JsonAST.{JField, JInt, JObject, JString}
import org.json4s.jackson.Serialization
import org.json4s.{CustomSerializer, DefaultFormats}
import org.opengis.feature.`type`.AttributeDescriptor

/**
 * attributeDescriptors and fieldTypes share indexes, one entry per field; headerOffset is the
 * stream position where parsing stopped, after the last field definition.
 */
case class GDBTableHeader(maxRows: Int, var attributeDescriptors: Seq[AttributeDescriptor], fieldTypes: Seq[Byte], headerOffset: Long)

object GDBTableHeader extends LazyLogging {

  /**
   * 分析文件头
   */
  def readHeader(standardInput: StandardInput): GDBTableHeader = {
    // The seek in readFileHeader uses an absolute offset, so a stream that has already moved would
    // land in the wrong place.
    if(standardInput.position() != 0) {
      throw VerificationException(s"输入流必须从0的位置开始读取，但是当前位置为:${standardInput.position()}")
    }

    //读取文件头
    //文件头决定了后续字段描述信息的读取方式
    val (maxRows, bodyBytes) = readFileHeader(standardInput)
    // This is reached when the first int is not 3, or when there are zero rows and fileBytes
    // equals headBytes; headerOffset is then wherever the prefix left the stream.
    if(maxRows == 0 && bodyBytes == 0) {
      //没有字段信息
      return GDBTableHeader(maxRows, Array.empty[AttributeDescriptor], Array.empty[Byte], standardInput.position())
    }

    //一个magic number
    RichStandardInput(standardInput).readInt(ByteOrder.LITTLE_ENDIAN)
    //version
    RichStandardInput(standardInput).readInt(ByteOrder.LITTLE_ENDIAN)

    //================ Layer Block =====================
    //geometry type
    val geometryType = RichStandardInput(standardInput).readUnsignedByte(ByteOrder.LITTLE_ENDIAN)
    //跳过两个byte
    RichStandardInput(standardInput).readByte(ByteOrder.LITTLE_ENDIAN)
    RichStandardInput(standardInput).readByte(ByteOrder.LITTLE_ENDIAN)
    //a geometry-prop complex field instance.
    val geometryProp = RichStandardInput(standardInput).readUnsignedByte(ByteOrder.LITTLE_ENDIAN)

    //==================Field definitions================
    //字段数量
    val numFields = RichStandardInput(standardInput).readUnsignedShort(ByteOrder.LITTLE_ENDIAN)
    logger.debug(s"GDB文件 字段数量为:${numFields}")

    //读取有效的field
    val fields = new Array[AttributeDescriptor](numFields)
    val fieldTypes = new Array[Byte](numFields)
    (0 until numFields).foreach{
      index=>{
        val (field, fieldType) = try {
          HeaderFieldParser.readField(standardInput, geometryType, geometryProp)
        } catch {
          // Project exceptions pass through unchanged; anything else is wrapped together with its
          // cause.
          case exception: GSparkException => throw exception
          case throwable: Throwable => throw UnCatchException("未知读取字段异常", throwable)
        }
        fields(index) = field
        fieldTypes(index) = fieldType
      }
    }

    logger.debug(s"GDB文件字段名称为:${fields.map(field=>field.getLocalName).mkString(",")}")
    GDBTableHeader(maxRows, fields, fieldTypes, standardInput.position())
  }

  /**
   * 读取文件头, 返回行数和有效数据的大小
   */
  private def readFileHeader(standardInput: StandardInput): (Int, Long) = {
    if(standardInput.position() != 0) {
      throw IoException("必须从位置0开始读取本文件")
    }

    try{
      val sig = RichStandardInput(standardInput).readInt(ByteOrder.LITTLE_ENDIAN)
      // Any other first int returns (0, 0) without reading further.
      if(3 == sig) {
        //兼容3版本
        val numRows = RichStandardInput(standardInput).readInt(ByteOrder.LITTLE_ENDIAN)
        RichStandardInput(standardInput).readUnsignedInt(ByteOrder.LITTLE_ENDIAN)
        RichStandardInput(standardInput).readInt(ByteOrder.LITTLE_ENDIAN)
        RichStandardInput(standardInput).readInt(ByteOrder.LITTLE_ENDIAN)
        RichStandardInput(standardInput).readInt(ByteOrder.LITTLE_ENDIAN)
        //一个 Little endian UInt40. 值总是表头bytesize + 有效数据的bytesize的大小
        val fileBytes = RichStandardInput(standardInput).readUnsignedIntN(5, ByteOrder.LITTLE_ENDIAN)

        //3个bytes
        (0 until 3).foreach(_ => {
          //byte
          RichStandardInput(standardInput).readByte(ByteOrder.LITTLE_ENDIAN)
        })

        //一个 Little endian UInt40. 表头的大小
        val headBytes = RichStandardInput(standardInput).readUnsignedIntN(5, ByteOrder.LITTLE_ENDIAN)

        //3 bytes
        (0 until 3).foreach(index => {
          RichStandardInput(standardInput).readByte(ByteOrder.LITTLE_ENDIAN)
        })

        //将数据偏移到字段描述的起点处
        standardInput.seek(headBytes)
        (numRows, fileBytes - headBytes)
      }else {
        (0, 0)
      }
    }catch {
      // Every failure, including a bad seek, becomes an IoException that carries only the root
      // cause message.
      case throwable: Throwable => throw IoException("无法读取文件, 错误信息:" + ExceptionUtils.getRootCauseMessage(throwable))
    }
  }

  /**
   * Descriptors come from the constructor, not from the JSON. Reading matches only an object whose
   * first three fields are maxRows, fieldTypes and headerOffset, in that order, and later fields
   * are ignored. Type codes are hex text, so bytes 4 and 7 become "0407".
   */
  class GDBTableHeaderSerializer(attributeDescriptors: Seq[AttributeDescriptor]) extends CustomSerializer[GDBTableHeader](
    format => (
      {
        case JObject(JField("maxRows", JInt(maxRows))
          :: JField("fieldTypes", JString(fieldTypeString))
          :: JField("headerOffset", JInt(headerOffset))::_) =>
          GDBTableHeader(maxRows.toInt, attributeDescriptors, Hex.decodeHex(fieldTypeString).toSeq, headerOffset.toLong)
      },
      {
        case gdbTableHeader: GDBTableHeader =>
          import org.json4s.JsonDSL._
          ("maxRows" -> gdbTableHeader.maxRows) ~
            ("fieldTypes" -> Hex.encodeHexString(gdbTableHeader.fieldTypes.toArray)) ~
            ("headerOffset" -> gdbTableHeader.headerOffset)
      }
  ))

  def serialize(gdbTableHeader: GDBTableHeader): String = {
    // Writing never reads the descriptors, so none are given.
    implicit val formats = DefaultFormats + new GDBTableHeaderSerializer(null)
    Serialization.write(gdbTableHeader)
  }

  def deserialize(attributeDescriptors: Seq[AttributeDescriptor], gtableHeaderString: String): GDBTableHeader = {
    implicit val formats = DefaultFormats + new GDBTableHeaderSerializer(attributeDescriptors)
    val gtableHeader = Serialization.read[GDBTableHeader](gtableHeaderString)
    // Assigning the var again makes the returned header hold exactly the caller's descriptors.
    gtableHeader.attributeDescriptors = attributeDescriptors
    gtableHeader
  }
}
