/*
 * Carries the metadata that every AtlasVectorIndex exposes through getIndexMetadata. oidFieldMap
 * maps the key names defined in the AtlasVectorIndex object to a pair of an Int and an array of
 * field names. The getters return None when the map is null or lacks the key. The setters rebuild
 * the immutable map with the new entry, creating it if it was null. All fields are vars, so
 * metadata can be changed after construction.
 */
package com.garralin.atlas.index.vector.common

import com.garralin.atlas.index.common.AtlasIndex
import com.garralin.atlas.index.vector.common.partition.partitioner.SpatialVectorPartitioner

/**
 * @param oidFieldMap    存储oid字段名集合
 *                       1.duplicateField
 *                       2.unionField: 唯一标识每个要素的字段
 *                       3.rawOid:原始oid字段名
 *                       4.indexField:index对应的字段名
 *
 * @param partitioner    分区器
 * @param bufferSizeMeter 空间缓冲区大小
 */
case class AtlasVectorIndexMetadata(var isSplit: Boolean,
                                    var oidFieldMap: Map[String, (Int, Array[String])],
                                    var partitioner: SpatialVectorPartitioner = null,
                                    var bufferSizeMeter: Double = -1) extends Serializable {
  /**
   * 获取unionOid字段集合
   *
   * @return
   */
  def getUnionOid: Option[(Int, Array[String])] = {
    // A null map is allowed, so every accessor checks for it before looking up a key.
    if (oidFieldMap != null) {
      return oidFieldMap.get(AtlasVectorIndex.UNION_OID);
    }
    None
  }

  /**
   * 获取duplicateOid字段集合
   *
   * @return
   */
  def getDuplicateOid: Option[(Int, Array[String])] = {
    if (oidFieldMap != null) {
      return oidFieldMap.get(AtlasVectorIndex.DUPLICATE_OID);
    }
    None
  }

  /**
   * 获取原始oid字段集合
   *
   * @return
   */
  def getRawOid: Option[(Int, Array[String])] = {
    if (oidFieldMap != null) return oidFieldMap.get(AtlasVectorIndex.RAW_OID)
    None
  }

  /**
   * 设置原始oid字段名集合
   *
   * @param oidFields 源oid字段名集合
   */
  def setRawOid(oidFields: Array[String]): Unit = {
    if (oidFieldMap != null) {
      // Adding a one-entry map with ++ replaces any earlier rawOid pair and keeps the other keys.
      // The Int in pairs written by this setter is always -1.
      oidFieldMap = oidFieldMap ++ Map(AtlasVectorIndex.RAW_OID -> (-1, oidFields))
    } else {
      oidFieldMap = Map(AtlasVectorIndex.RAW_OID -> (-1, oidFields))
    }
  }

  /**
   * 获取index对应的字段名集合
   *
   * @return
   */
  def getIndexField: Option[Array[String]] = {
    if (oidFieldMap != null) {
      val indexField = oidFieldMap.get(AtlasVectorIndex.INDEX_FIELD)
      // Only the field-name array is returned, and the Int half of the pair is dropped.
      indexField.map(_._2)
    } else {
      None
    }
  }

  /**
   * 设置index对应的字段名集合
   *
   * @param indexField 字段名集合
   */
  def setIndexField(indexField: Array[String]): Unit = {
    if (oidFieldMap != null) {
      oidFieldMap = oidFieldMap ++ Map(AtlasVectorIndex.INDEX_FIELD -> (-1, indexField))
    } else {
      oidFieldMap = Map(AtlasVectorIndex.INDEX_FIELD -> (-1, indexField))
    }
  }
}

/**
 * getIndexMetadata returns the same metadata object that was passed in, so setter calls made on it
 * are visible to every caller.
 */
abstract class AtlasVectorIndex[Q, R](indexMetadata: AtlasVectorIndexMetadata) extends AtlasIndex[Q, R] {
  def getIndexMetadata: AtlasVectorIndexMetadata = this.indexMetadata
}

/**
 * These strings are the only keys the metadata accessors read or write in oidFieldMap.
 */
object AtlasVectorIndex extends Serializable {
  val RAW_OID = "rawOid"
  val UNION_OID = "unionField"
  val DUPLICATE_OID = "duplicateField"
  val INDEX_FIELD = "indexField"
}
