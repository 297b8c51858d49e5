/*
 * Declares the contract an index implementation fulfils: a byte index key for each feature,
 * sfcurve index ranges for an envelope with an optional per-partition count, and the byte split
 * prefixes it uses.
 */
package com.garralin.atlas.index.vector.common.geomesa

import org.locationtech.jts.geom.Envelope
import org.locationtech.sfcurve.IndexRange
import org.opengis.feature.simple.SimpleFeature

trait IndexKeySpace {

  /**
   * 生成字节形式的索引键
   * @param feature
   * @return
   */
  def getIndexKey(feature: SimpleFeature): Array[Byte]

  /**
   * 获取查询范围
   * @param envelope 几何限制范围
   * @param perPartitionNum 每个分区的个数
   * @return
   */
  def getRanges(envelope: Envelope,
                perPartitionNum: Option[Int]): Seq[IndexRange]

  /**
   * 对应的分片策略
   * @return
   */
  def getSplits: Seq[Array[Byte]]
}
