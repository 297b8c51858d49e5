/*
 * Picks the STR-tree partition index when the requested type string exactly equals its identifier,
 * with case counting.
 */
package com.garralin.atlas.index.vector.common.partitionIndex.strtree

import com.garralin.atlas.index.common.partitionIndex.PartitionIndexType
import org.apache.commons.lang3.StringUtils

/**
 * @Description: STRtreePartitionIndexType用来生成STRtreePartitionVectorIndex
 **/
class STRtreePartitionIndexType extends PartitionIndexType{
  /**
   * 是否支持
   *
   * @param indexType 索引id
   * @return
   */
  override def canProcess(indexType: String): Boolean = StringUtils.equals(indexType, STRtreePartitionIndexType.INDEX_TYPE)
}

object STRtreePartitionIndexType extends Serializable {
  /**
   * Because the comparison uses StringUtils.equals, a null type string simply gives false.
   */
  val INDEX_TYPE = "strtree"
}
