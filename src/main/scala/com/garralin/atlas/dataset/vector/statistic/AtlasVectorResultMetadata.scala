/*
 * Holds summary statistics for a vector result (extent, feature count, dimension and a
 * geometry-type byte) and combines two of them. getInitMetadata gives a starting value that
 * merging leaves unchanged, and getEmptyMetadata marks a result that cannot be merged. getGeoType
 * encodes a geometry into the byte that mergeGeometryClass combines.
 */
package com.garralin.atlas.dataset.vector.statistic

import com.garralin.atlas.common.`with`.WithTargetClass
import com.garralin.atlas.data.common.dataset.AtlasResultMetadata
import org.locationtech.jts.geom._

/**
 * 数据集元数据 （主要用于统计、算子分析）
 *
 */
class AtlasVectorResultMetadata(var canMerge: Boolean, var envelope: Envelope, var count: Long, var dimension: Int, var geoByte: Byte)
  extends AtlasResultMetadata {

  override def merge(resultMetadata: AtlasResultMetadata): AtlasResultMetadata = {
    WithTargetClass[AtlasVectorResultMetadata](resultMetadata, (avrm: AtlasVectorResultMetadata) => {
      // Both sides must be mergeable. The envelope is expanded in place, so this instance's
      // envelope is changed as well as shared with the result.
      if (canMerge && avrm.canMerge) {
        envelope.expandToInclude(avrm.envelope)
        val c = count + avrm.count
        AtlasVectorResultMetadata(true, envelope, c, math.max(avrm.dimension, dimension)
          , AtlasVectorResultMetadata.mergeGeometryClass(avrm.geoByte, geoByte))
      } else {
        AtlasVectorResultMetadata(false, null, -1, -1, 0.toByte)
      }
    })
  }
}

object AtlasVectorResultMetadata extends Serializable {

  def apply(canMerge: Boolean, envelope: Envelope, count: Long, dimension: Int, geoByte: Byte): AtlasVectorResultMetadata =
    new AtlasVectorResultMetadata(canMerge, envelope, count, dimension, geoByte)

  /**
   * 获取空元数据
   *
   */
  def getEmptyMetadata: AtlasVectorResultMetadata = {
    AtlasVectorResultMetadata(false, null, -1, -1, 0.toByte)
  }

  /**
   * 获取初始化数据集
   *
   */
  def getInitMetadata: AtlasVectorResultMetadata = {
    AtlasVectorResultMetadata(true, new Envelope(), 0, -1, 0.toByte)
  }

  /**
   * 合并两个几何类型
   *
   */
  def mergeGeometryClass(geo1Byte: Byte, geo2Byte: Byte): Byte = {
    // A byte of 0 means no type yet. In a non-zero byte the low nibble is the base type and the
    // high nibble marks the multi form.
    if (geo1Byte == 0)
      geo2Byte
    else if (geo2Byte == 0)
      geo1Byte
    else if ((geo1Byte & 0x0F) == (geo2Byte & 0x0F))
      if ((geo1Byte & 0xF0) > (geo2Byte & 0xF0))
        geo1Byte
      else
        geo2Byte
    else 4.toByte
  }

  /**
   * 按几何要素顺序排序值
   * 1、点
   * 2、线
   * 3、面
   *
   */
  def getGeoType(geometry: Geometry): Byte = {
    val value = geometry match {
      // Each multi type is its single type plus 16, so it shares the single type's low nibble.
      case _: Point => 1
      case _: MultiPoint => 17

      case _: LineString => 2
      case _: MultiLineString => 18

      case _: Polygon => 3
      case _: MultiPolygon => 19

      case _ => 4
    }
    value.toByte
  }
}
