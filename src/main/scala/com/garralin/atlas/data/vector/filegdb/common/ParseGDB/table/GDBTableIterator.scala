package com.garralin.atlas.data.vector.filegdb.common.ParseGDB.table

import java.nio.ByteOrder
import com.garralin.atlas.common.io.{RichStandardInput, StandardInput}
import com.garralin.atlas.data.vector.filegdb.common.ParseGDB.field.RowReader
import com.garralin.atlas.data.vector.filegdb.common.ParseGDB.field.HeaderFieldParser.GDBType
import com.garralin.atlas.data.vector.filegdb.common.ParseGDB.index.GDBIndexIterator

import org.opengis.feature.`type`.{AttributeDescriptor, GeometryDescriptor}

/** The GDBTableIterator can iterate over the rows in a GDB table.
  *
  * @param gdbIndexIterator The GDBTableIterator requires a [[com.garralin.atlas.data.vector.filegdb.common.ParseGDB.index.GDBIndexIterator]] to keep track of the row locations.
  * @param tableInput The input source for the table file.
  * @param attributeDescriptors The attribute descriptors of the table fields.
  * @param fieldTypes The GDB field type codes of the table fields.
  */
class GDBTableIterator(gdbIndexIterator: GDBIndexIterator,
                       tableInput: StandardInput,
                       attributeDescriptors:Seq[AttributeDescriptor],
                       fieldTypes:Seq[Byte]) extends Iterator[Array[AnyRef]] with Serializable {

  // Specifies the number of fields that the table has.
  val attributeLength = attributeDescriptors.size

  // Specifies the field index of the object id field.
  val oidIndex = fieldTypes.indexOf(GDBType.OID)

  // Initialize the table row reader.
  val fieldReader = new RowReader(attributeDescriptors, fieldTypes)

  // Specifies the number of fields that can contain null values.
  val numFieldsWithNullAllowed =
    if (oidIndex != -1)
      attributeDescriptors.count(f => f != attributeDescriptors(oidIndex)
        && f.isNillable)
    else
      attributeDescriptors.count(f => f.isNillable)

  // Specifies the byte array used to indicate if a value is null or not.
  var nullValueMarks = new Array[Byte]((numFieldsWithNullAllowed / 8.0).ceil.toInt)

  // Find the index of the geometry column.
  val geoIndex = findGeometryIndex()

  // Initialize the row index counter.
  var rowIndex = 0

  // Returns the field index that has the geometry attribute. If no geometry attribute is present then return -1
  def findGeometryIndex(): Int ={
    var index = -1
    var i = 0
    while(i < attributeDescriptors.length && index == -1){
      if (attributeDescriptors(i) .isInstanceOf[GeometryDescriptor])
        index = i
      i += 1
    }
    index
  }

  /** Checks if another row exist.
    *
    * @return True if at least one more row is in the GDBTableIterator, false otherwise.
    */
  override def hasNext: Boolean = gdbIndexIterator.hasNext

  /** Gets the next row.
    *
    * @return The next row.
    */
  override def next(): Array[AnyRef] = {
    // Find the row offset in the table file.
    val index = gdbIndexIterator.next()
    tableInput.seek(index.seek)

    // Specifies the number of bytes of the fields in the row (including null bit array).
    val numBytes = tableInput.readInt(ByteOrder.LITTLE_ENDIAN)
    val byteBuffer = tableInput.getByteBuffer(numBytes, ByteOrder.LITTLE_ENDIAN)
    // Read and save the null marking bytes.
    for (i <-nullValueMarks.indices)
      nullValueMarks(i) = byteBuffer.get()

    // Parse and return the field values.
    val bitArray = Array(0)
    val result = new Array[AnyRef](attributeLength)

    for (i <-0 until(attributeLength)){
      result(i) = getFieldValue(byteBuffer, bitArray, i, index)
    }

    rowIndex += 1
    result
  }

  // Reads one field value; nillable fields other than the object id consume one bit of the null marks.
  private def getFieldValue(byteBuffer: java.nio.ByteBuffer, bitArray: Array[Int], fieldIndex: Int, index: com.garralin.atlas.data.vector.filegdb.common.ParseGDB.index.GDBIndexRow): AnyRef = {
    if (fieldIndex == oidIndex || !attributeDescriptors(fieldIndex).isNillable)
      fieldReader.getValue(byteBuffer, fieldIndex, index.oid)
    else {
      val i = bitArray(0) >> 3
      val m = 1 << (bitArray(0) & 7)
      bitArray(0) += 1
      if ((nullValueMarks(i) & m) == 0)
        fieldReader.getValue(byteBuffer, fieldIndex, index.oid)
      else
        null
    }
  }

  def getRowIndex:Int={
    rowIndex
  }
}
