/*
 * Accepts only the STR-tree index type. Each createIndex call then gives a new, empty
 * STRtreePartitionVectorIndex.
 */
package com.garralin.atlas.index.vector.common.partitionIndex.strtree

import com.garralin.atlas.index.common.partitionIndex.{AtlasPartitionIndex, AtlasPartitionIndexFactory, PartitionIndexType}
import org.locationtech.jts.geom.Envelope

/**
 * @Description: STRtreePartitionVectorIndex的工厂方法用,用创建STRtree索引
 **/
class STRtreePartitionIndexFactory[R] extends AtlasPartitionIndexFactory[Envelope, R] {
  @Override
  override def canProcess(indexType: PartitionIndexType): Boolean = {
    // Other index types give false. A null argument matches no case and throws a MatchError.
    indexType match {
      case _: STRtreePartitionIndexType => true
      case _: PartitionIndexType => false
    }
  }

  override def createIndex: AtlasPartitionIndex[Envelope, R] = STRtreePartitionVectorIndex[R]()
}
