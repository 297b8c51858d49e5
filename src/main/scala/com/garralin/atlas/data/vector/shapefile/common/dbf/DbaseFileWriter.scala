/*
 * Writes a dBase file: the header first, then one fixed-length record per write call, the
 * geometry attribute left out. Each record is a blank deletion flag followed by the columns in
 * header order: text in the charset, cut to the column's bytes without splitting a character and
 * padded with spaces; numbers right-aligned with the column's decimals; dates as YYYYMMDD;
 * logicals as T/F; '@' timestamps as Julian day and milliseconds. A null value leaves the column
 * blank. After the header's record count is reached the end-of-file byte 0x1A follows.
 */
package com.garralin.atlas.data.vector.shapefile.common.dbf

import java.nio.{ByteBuffer, ByteOrder}
import java.nio.charset.{Charset, StandardCharsets}
import java.text.SimpleDateFormat
import java.util.{Calendar, Date}

import com.garralin.atlas.common.io.StandardOutput
import com.garralin.atlas.common.utils.StringUtils

/**
 * dbf文件写入
 */
class DbaseFileWriter(dbaseFileHeader: DbaseFileHeader, charset: Charset) {
  private val dbfCharset = if (charset != null) charset else StandardCharsets.UTF_8
  private val fields = dbaseFileHeader.getFields
  private val dateFormat = new SimpleDateFormat("yyyyMMdd")
  private var recordNum = 0

  def writeHeader(standardOutput: StandardOutput): Unit = {
    dbaseFileHeader.writeHeader(standardOutput)
  }

  /**
   * 写入一行数据
   *
   * @param values   要素的全部属性值
   * @param geoIndex 几何属性的下标, 不写入dbf
   */
  def write(values: Seq[AnyRef], geoIndex: Int, standardOutput: StandardOutput): Unit = {
    val attributes = values.indices.filter(_ != geoIndex).map(values)
    val record = new Array[Byte](dbaseFileHeader.getRecordLength)
    java.util.Arrays.fill(record, ' '.toByte)
    var offset = 1
    for (i <- fields.indices) {
      val field = fields(i)
      val value = if (i < attributes.length) attributes(i) else null
      val bytes = format(field.fieldType, field.fieldLength, field.decimalCount, value)
      System.arraycopy(bytes, 0, record, offset, Math.min(bytes.length, field.fieldLength))
      offset += field.fieldLength
    }
    standardOutput.write(record)
    recordNum += 1
    if (recordNum == dbaseFileHeader.getNumRecords) {
      standardOutput.write(0x1A)
    }
  }

  private def format(fieldType: Char, length: Int, decimalCount: Int, value: AnyRef): Array[Byte] = {
    if (value == null) {
      return if (fieldType == DbaseFileHeader.AT) new Array[Byte](8) else Array.fill(length)(' '.toByte)
    }
    fieldType match {
      case DbaseFileHeader.N | DbaseFileHeader.F =>
        val text = value match {
          case n: java.lang.Double if n.isNaN || n.isInfinite => ""
          case n: java.lang.Float if n.isNaN || n.isInfinite => ""
          case n: Number if decimalCount > 0 =>
            new java.math.BigDecimal(n.toString).setScale(decimalCount, java.math.RoundingMode.HALF_UP).toPlainString
          case n: Number => new java.math.BigDecimal(n.toString).setScale(0, java.math.RoundingMode.HALF_UP).toPlainString
          case other => other.toString.trim
        }
        val fitted = if (text.length > length) text.substring(0, length) else text
        (" " * (length - fitted.length) + fitted).getBytes(StandardCharsets.ISO_8859_1)
      case DbaseFileHeader.D =>
        val date = value match {
          case c: Calendar => c.getTime
          case d: Date => d
          case other => return other.toString.getBytes(StandardCharsets.ISO_8859_1)
        }
        dateFormat.format(date).getBytes(StandardCharsets.ISO_8859_1)
      case DbaseFileHeader.L =>
        val flag = value match {
          case b: java.lang.Boolean => if (b) "T" else "F"
          case other => if (Seq("true", "t", "y", "1").contains(other.toString.toLowerCase)) "T" else "F"
        }
        flag.getBytes(StandardCharsets.ISO_8859_1)
      case DbaseFileHeader.AT =>
        val millis = value match {
          case c: Calendar => c.getTimeInMillis
          case d: Date => d.getTime
          case other => return new Array[Byte](8)
        }
        val sinceStart = millis - DbaseFileHeader.MILLIS_SINCE_4713
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
          .putInt(Math.floorDiv(sinceStart, 86400000L).toInt)
          .putInt(Math.floorMod(sinceStart, 86400000L).toInt).array()
      case _ =>
        val text = value match {
          case d: Date => new java.sql.Timestamp(d.getTime).toString
          case other => other.toString
        }
        StringUtils.fitStringRegardingCharset(text, length, dbfCharset).getBytes(dbfCharset)
    }
  }
}
