package com.garralin.atlas.data.vector.filegdb.common.ParseGDB.table

import com.garralin.atlas.common.io.StandardInput
import com.garralin.atlas.data.vector.filegdb.common.ParseGDB.index.GDBIndex

class GDBTable(tableInput: StandardInput, gdbTableHeader: GDBTableHeader) extends AutoCloseable with Serializable {

  /**
    * Access the table rows.
    * @param index The table index.
    * @param numRowsToRead The number of rows to read. If negative (default -1) then MAXROWS number of rows will be read.
    * @param startAtRow The row to start reading at.
    * @return A GDBTableIterator containing the table rows.
    */
  def rows(index: GDBIndex, numRowsToRead: Int = -1, startAtRow: Int = 0): GDBTableIterator = {
    val numRows = if (numRowsToRead < 0) index.gdbIndexHeader.maxRows else numRowsToRead
    new GDBTableIterator(index.indices(numRows, startAtRow), tableInput, gdbTableHeader.attributeDescriptors, gdbTableHeader.fieldTypes)
  }

  /** Close the file.
    */
  override def close(): Unit = tableInput.close()
}
