/*
 * Reads row offsets from a gdbtablx file. After the 16-byte header come the offsets of the
 * stored 1024-row blocks, numBytesPerRow bytes each, then a trailer whose first int is the size
 * of a block bitmap in ints. With no bitmap every block is stored in order; with one, only the
 * blocks whose bit is set are stored. An offset of 0 marks a deleted row.
 */
package com.garralin.atlas.data.vector.filegdb.common.ParseGDB.index

import java.nio.ByteOrder

import com.garralin.atlas.common.io.{RichStandardInput, StandardInput}

/**
 * oid is the row's object id, seek its position in the gdbtable file.
 */
case class GDBIndexRow(oid: Int, seek: Long)

class GDBIndex(tablxInput: StandardInput, val gdbIndexHeader: GDBIndexHeader) extends AutoCloseable with Serializable {
  private val BLOCK_ROWS = 1024

  // 逻辑块序号到实际存储块序号的映射,没有位图时为null
  private lazy val blockMap: Array[Int] = readBlockMap()

  // 下一个偏移量在文件中的位置,顺序读取时不用重新定位
  private var nextPosition = -1L

  /**
   * Iterates the row slots from startAtRow, numRowsToRead of them (all remaining if negative),
   * skipping deleted rows.
   */
  def indices(numRowsToRead: Int = -1, startAtRow: Int = 0): GDBIndexIterator = {
    val remainRows = gdbIndexHeader.maxRows - startAtRow
    val numRows = if (numRowsToRead < 0) remainRows else Math.min(numRowsToRead, remainRows)
    new GDBIndexIterator(this, startAtRow, startAtRow + numRows)
  }

  /**
   * Offset of the row slot in the gdbtable file, 0 when the row is deleted.
   */
  def offset(row: Int): Long = {
    val block = if (blockMap == null) row / BLOCK_ROWS else blockMap(row / BLOCK_ROWS)
    if (block < 0)
      return 0L
    val position = GDBIndexHeader.HEADER_BYTES +
      (block.toLong * BLOCK_ROWS + row % BLOCK_ROWS) * gdbIndexHeader.numBytesPerRow
    if (position != nextPosition)
      tablxInput.seek(position)
    nextPosition = position + gdbIndexHeader.numBytesPerRow
    RichStandardInput(tablxInput).readUnsignedIntN(gdbIndexHeader.numBytesPerRow, ByteOrder.LITTLE_ENDIAN).toLong
  }

  private def readBlockMap(): Array[Int] = {
    if (gdbIndexHeader.numBlocks == 0)
      return null
    tablxInput.seek(GDBIndexHeader.HEADER_BYTES +
      gdbIndexHeader.numBlocks.toLong * BLOCK_ROWS * gdbIndexHeader.numBytesPerRow)
    nextPosition = -1L
    val bitmapInts = RichStandardInput(tablxInput).readInt(ByteOrder.LITTLE_ENDIAN)
    if (bitmapInts == 0)
      return null
    //逻辑块总数
    val totalBlocks = RichStandardInput(tablxInput).readInt(ByteOrder.LITTLE_ENDIAN)
    RichStandardInput(tablxInput).readInt(ByteOrder.LITTLE_ENDIAN)
    RichStandardInput(tablxInput).readInt(ByteOrder.LITTLE_ENDIAN)
    val bitmap = (0 until bitmapInts).map(_ => RichStandardInput(tablxInput).readInt(ByteOrder.LITTLE_ENDIAN))
    val map = Array.fill(totalBlocks)(-1)
    var stored = 0
    for (i <- 0 until totalBlocks if (bitmap(i >> 5) & (1 << (i & 31))) != 0) {
      map(i) = stored
      stored += 1
    }
    map
  }

  override def close(): Unit = tablxInput.close()
}
