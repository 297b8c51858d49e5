/*
 * One column descriptor of a dBase header: name, type letter, data address, length in bytes,
 * decimal count, and the value class once resolved by DbaseFileHeader.getFieldClass.
 */
package com.garralin.atlas.data.vector.shapefile.common.dbf.field

/**
 * dbf字段描述
 */
class DbaseField extends Serializable {
  var fieldName: String = _
  var fieldType: Char = _
  var fieldDataAddress: Int = 0
  var fieldLength: Int = 0
  var decimalCount: Int = 0
  var fieldClass: Class[_] = _

  def this(fieldName: String, fieldType: Char, fieldDataAddress: Int,
           fieldLength: Int, decimalCount: Int, fieldClass: Class[_]) = {
    this()
    this.fieldName = fieldName
    this.fieldType = fieldType
    this.fieldDataAddress = fieldDataAddress
    this.fieldLength = fieldLength
    this.decimalCount = decimalCount
    this.fieldClass = fieldClass
  }
}
