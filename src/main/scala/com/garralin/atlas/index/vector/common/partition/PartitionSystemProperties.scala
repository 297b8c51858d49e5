/*
 * Partitioning settings read from the system properties.
 */
package com.garralin.atlas.index.vector.common.partition

import com.garralin.atlas.common.config.AtlasSystemProperties.SystemProperty

object PartitionSystemProperties {
  //四叉树稀释率：期望分区数除以该值为四叉树的最大层级
  val PARTITION_QUAD_RATE = "atlas.process.vector.partition.quad.rate"
  /**
   * With the default 4.0, an expected 64 partitions gives a quadtree of at most 16 levels.
   */
  val DEFAULT_QUAD_RATE = 4.0

  def getPartitionQuadRate: Double = SystemProperty(PARTITION_QUAD_RATE).option.map(_.toDouble).getOrElse(DEFAULT_QUAD_RATE)
}
