/*
 * Reads dBase records by feature id: fid n (1-based) sits at headerLength + (n - 1) *
 * recordLength. Each record starts with its deletion flag ('*' when deleted), then the columns in
 * header order, each parsed to the class DbaseFileHeader.getFieldClass gives it: text in the
 * header's charset with padding trimmed, numbers (blank gives null), dates as YYYYMMDD, logicals
 * and '@' timestamps. The ids walked come from IndexRecordReader.
 */
package com.garralin.atlas.data.vector.shapefile.common.dbf

import java.nio.{ByteBuffer, ByteOrder}
import java.nio.charset.StandardCharsets
import java.sql.Timestamp
import java.text.SimpleDateFormat

import com.garralin.atlas.common.io.StandardInput
import com.garralin.atlas.data.vector.shapefile.common.IndexRecordReader

import scala.util.Try

/**
 * dbf文件中的一行数据
 */
case class DbaseRow(fid: Int, deleted: Boolean, values: Array[Any])

/**
 * 基于记录号的dbf文件读取
 */
class IndexDbaseFileReader(standardInput: StandardInput,
                           dbaseFileHeader: DbaseFileHeader) extends IndexRecordReader[DbaseRow] {
  private val charset = Option(dbaseFileHeader.getCharset).getOrElse(StandardCharsets.UTF_8)
  private val fields = dbaseFileHeader.getFields
  private val fieldClasses = fields.indices.map(dbaseFileHeader.getFieldClass).toArray
  // column offsets within a record, after the deletion flag
  private val fieldOffsets = fields.scanLeft(1)(_ + _.fieldLength)
  private val dateFormat = new SimpleDateFormat("yyyyMMdd")

  override protected def recordCount: Int = dbaseFileHeader.getNumRecords

  override def next(): DbaseRow = {
    if (!hasNext) throw new NoSuchElementException("没有更多的dbf记录")
    val record = readRecord(standardInput, dbaseFileHeader.getHeaderLength + (fid - 1).toLong * dbaseFileHeader.getRecordLength,
      dbaseFileHeader.getRecordLength, "dbf")
    val values = new Array[Any](fields.length)
    for (i <- fields.indices) {
      values(i) = parse(i, record, fieldOffsets(i), fields(i).fieldLength)
    }
    val row = DbaseRow(fid, record(0) == DbaseFileHeader.DELETED.toByte, values)
    fid += 1
    row
  }

  private def parse(index: Int, record: Array[Byte], offset: Int, length: Int): Any = {
    val fieldClass = fieldClasses(index)
    if (fields(index).fieldType == DbaseFileHeader.AT) {
      val bb = ByteBuffer.wrap(record, offset, 8).order(ByteOrder.LITTLE_ENDIAN)
      val days = bb.getInt
      val millis = bb.getInt
      return if (days == 0 && millis == 0) null
      else new Timestamp(days * 86400000L + DbaseFileHeader.MILLIS_SINCE_4713 + millis)
    }
    if (fieldClass == classOf[String]) {
      return new String(record, offset, length, charset).replace("\u0000", "").trim
    }
    val text = new String(record, offset, length, StandardCharsets.ISO_8859_1).replace("\u0000", "").trim
    if (text.isEmpty || text.startsWith("*")) return null
    if (fieldClass == classOf[Integer]) Try(new java.math.BigDecimal(text).intValue(): Integer).getOrElse(null)
    else if (fieldClass == classOf[java.lang.Long]) Try(new java.math.BigDecimal(text).longValue(): java.lang.Long).getOrElse(null)
    else if (fieldClass == classOf[java.lang.Double]) Try(text.toDouble: java.lang.Double).getOrElse(null)
    else if (fieldClass == classOf[java.lang.Boolean]) text.head.toUpper match {
      case 'T' | 'Y' => java.lang.Boolean.TRUE
      case 'F' | 'N' => java.lang.Boolean.FALSE
      case _ => null
    }
    else if (fieldClass == classOf[java.util.Date]) {
      if (text.forall(_ == '0')) null else Try(dateFormat.parse(text)).getOrElse(null)
    }
    else text
  }

  override def close(): Unit = standardInput.close()
}

object IndexDbaseFileReader {
  def apply(standardInput: StandardInput, dbaseFileHeader: DbaseFileHeader): IndexDbaseFileReader =
    new IndexDbaseFileReader(standardInput, dbaseFileHeader)
}
