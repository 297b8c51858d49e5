package com.garralin.atlas.data.vector.filegdb.common.ParseGDB.index

/**
 * Iterates the row slots [startAtRow, endRow) of a gdbtablx file, reading one slot ahead so that
 * deleted rows (offset 0) are skipped.
 */
class GDBIndexIterator(gdbIndex: GDBIndex, startAtRow: Int, endRow: Int) extends Iterator[GDBIndexRow] with Serializable {
  private var row = startAtRow
  private var nextRow: GDBIndexRow = _

  override def hasNext: Boolean = {
    while (nextRow == null && row < endRow) {
      val seek = gdbIndex.offset(row)
      row += 1
      //偏移量为0的行已被删除
      if (seek > 0)
        nextRow = GDBIndexRow(row, seek)
    }
    nextRow != null
  }

  override def next(): GDBIndexRow = {
    if (!hasNext)
      throw new NoSuchElementException("没有更多的行")
    val indexRow = nextRow
    nextRow = null
    indexRow
  }
}
