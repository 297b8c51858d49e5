/*
 * Header of a gdbtablx offsets file: four little-endian ints, a magic number (3), the number of
 * 1024-row blocks stored, the number of row slots and the byte size of one row offset (4, 5 or 6).
 * The JSON form keeps the three counts, so readers can rebuild the header from the schema alone.
 */
package com.garralin.atlas.data.vector.filegdb.common.ParseGDB.index

import java.nio.ByteOrder

import com.garralin.atlas.common.io.{RichStandardInput, StandardInput}
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization

/**
 * maxRows counts row slots, deleted rows included; the object id of slot i is i + 1.
 */
case class GDBIndexHeader(numBlocks: Int, maxRows: Int, numBytesPerRow: Int)

object GDBIndexHeader {
  val HEADER_BYTES = 16

  def readHeader(standardInput: StandardInput): GDBIndexHeader = {
    //magic number
    RichStandardInput(standardInput).readInt(ByteOrder.LITTLE_ENDIAN)
    val numBlocks = RichStandardInput(standardInput).readInt(ByteOrder.LITTLE_ENDIAN)
    val maxRows = RichStandardInput(standardInput).readInt(ByteOrder.LITTLE_ENDIAN)
    val numBytesPerRow = RichStandardInput(standardInput).readInt(ByteOrder.LITTLE_ENDIAN)
    GDBIndexHeader(numBlocks, maxRows, numBytesPerRow)
  }

  def serialize(gdbIndexHeader: GDBIndexHeader): String = {
    Serialization.write(gdbIndexHeader)(DefaultFormats)
  }

  def deserialize(gIndexHeaderString: String): GDBIndexHeader = {
    implicit val formats = DefaultFormats
    Serialization.read[GDBIndexHeader](gIndexHeaderString)
  }
}
