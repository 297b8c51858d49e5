/*
 * Shape type codes of the ESRI shapefile header and records, with the dimension (0 point, 1 line,
 * 2 polygon) and the zm bits (2 for Z, 1 for M) that a feature type keeps as its geometry
 * dimension.
 */
package com.garralin.atlas.data.vector.serialization.common

import com.garralin.atlas.common.error.NotSupportException

/**
 * 图斑类型
 */
object GeometryType {
  val UNDEFINED: Int = -1
  val NULL: Int = 0
  val POINT: Int = 1
  val ARC: Int = 3
  val POLYGON: Int = 5
  val MULTIPOINT: Int = 8
  val POLYGONZ: Int = 15
  val ARCM: Int = 23

  // Z types carry measures too, so they give both bits
  def isZ(shapeType: Int): Boolean = shapeType > 10 && shapeType < 20

  def isM(shapeType: Int): Boolean = shapeType > 10 && shapeType < 30

  /**
   * 去掉Z/M后的基础类型, 例如 15 -> 5, 28 -> 8
   */
  def baseType(shapeType: Int): Int = if (shapeType > 10 && shapeType < 30) shapeType % 10 else shapeType

  def getGeometryDimension(shapeType: Int): Int = baseType(shapeType) match {
    case POINT | MULTIPOINT => 0
    case ARC => 1
    case POLYGON => 2
    case _ => throw NotSupportException(s"不支持当前图斑类型:$shapeType")
  }

  def getGeometryZM(shapeType: Int): Int =
    ((if (isZ(shapeType)) 1 else 0) << 1) + (if (isM(shapeType)) 1 else 0)
}
