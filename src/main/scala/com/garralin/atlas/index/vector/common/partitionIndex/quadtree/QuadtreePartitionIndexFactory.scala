/*
 * Accepts only the quadtree index type. Each createIndex call then gives a new, empty
 * QuadtreePartitionVectorIndex typed to the caller's value type R.
 */
package com.garralin.atlas.index.vector.common.partitionIndex.quadtree

import com.garralin.atlas.index.common.partitionIndex.{AtlasPartitionIndex, AtlasPartitionIndexFactory, PartitionIndexType}
import org.locationtech.jts.geom.Envelope

/**
 * @Description: QuadtreePartitionVectorIndex的工厂方法用,用创建quadtree索引
 **/
class QuadtreePartitionIndexFactory[R] extends AtlasPartitionIndexFactory[Envelope, R] {
  /**
   * 是否支持该索引类型
   *
   * @return
   */
  @Override
  override def canProcess(indexType: PartitionIndexType): Boolean = {
    // Any other PartitionIndexType falls to false. A null argument matches neither case and throws
    // a MatchError.
    indexType match {
      case _: QuadPartitionIndexType => true
      case _: PartitionIndexType => false
    }
  }

  /**
   * 构造一个quadtree的索引
   *
   * @return
   */
  override def createIndex: AtlasPartitionIndex[Envelope, R] = new QuadtreePartitionVectorIndex[R]()
}
