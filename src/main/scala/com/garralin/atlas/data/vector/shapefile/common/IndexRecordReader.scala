/*
 * The record walk that the shp and dbf readers share: feature ids (1-based) run through half-open
 * ranges, never past the record count, and each record is read whole at its byte offset.
 * setShapeIdRanges limits the ids read; by default every record is read.
 */
package com.garralin.atlas.data.vector.shapefile.common

import com.garralin.atlas.common.error.IoException
import com.garralin.atlas.common.io.StandardInput
import com.garralin.atlas.common.utils.number.NumberRange

trait IndexRecordReader[T] extends Iterator[T] with AutoCloseable {
  protected def recordCount: Int

  private var ranges: Array[NumberRange[Int]] = Array(NumberRange(1, recordCount + 1))
  private var rangeIndex = 0
  protected var fid = 1

  def setShapeIdRanges(shapeIdRanges: Array[NumberRange[Int]]): Unit = {
    ranges = shapeIdRanges
    rangeIndex = 0
    if (ranges.nonEmpty) fid = Math.max(1, ranges.head.startNumber)
  }

  override def hasNext: Boolean = {
    while (rangeIndex < ranges.length && (fid >= ranges(rangeIndex).endNumber || fid > recordCount)) {
      rangeIndex += 1
      if (rangeIndex < ranges.length) fid = Math.max(1, ranges(rangeIndex).startNumber)
    }
    rangeIndex < ranges.length
  }

  protected def readRecord(standardInput: StandardInput, offset: Long, length: Int, fileType: String): Array[Byte] = {
    val record = new Array[Byte](length)
    standardInput.seek(offset)
    var n = 0
    while (n < length) {
      val count = standardInput.read(record, n, length - n)
      if (count <= 0) throw IoException(s"读取${fileType}记录失败, fid:$fid")
      n += count
    }
    record
  }
}
