/*
 * Picks the quadtree partition index when the requested type string exactly equals its identifier,
 * with case counting.
 */
package com.garralin.atlas.index.vector.common.partitionIndex.quadtree

import com.garralin.atlas.index.common.partitionIndex.PartitionIndexType
import org.apache.commons.lang3.StringUtils

/**
 * @Description: QuadPartitionIndexType用来生成QuadtreePartitionVectorIndex
 **/
class QuadPartitionIndexType extends PartitionIndexType{
  /**
   * 是否支持
   *
   * @param indexType 索引id
   * @return
   */
  override def canProcess(indexType: String): Boolean = StringUtils.equals(indexType, QuadPartitionIndexType.INDEX_TYPE)
}

object QuadPartitionIndexType extends Serializable {
  /**
   * Because the comparison uses StringUtils.equals, a null type string gives false rather than
   * throwing.
   */
  val INDEX_TYPE = "quadtree"
}
