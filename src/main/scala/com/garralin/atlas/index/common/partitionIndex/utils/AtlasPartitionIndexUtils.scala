/*
 * Provides emptiness checks for partition indexes that also accept a null reference.
 */
package com.garralin.atlas.index.common.partitionIndex.utils

import com.garralin.atlas.index.common.partitionIndex.AtlasPartitionIndex

object AtlasPartitionIndexUtils {
  /**
   * 判断分区内的索引对象是否为空
   *
   * @param atlasIndex atlasIndex
   * @return
   */
  def isEmpty[Q, T](atlasIndex: AtlasPartitionIndex[Q, T]): Boolean = {
    // A null index counts as empty, so nonEmpty returns false for null instead of throwing.
    if (atlasIndex == null) return true
    atlasIndex.isEmpty
  }

  def nonEmpty[Q, T](atlasIndex: AtlasPartitionIndex[Q, T]): Boolean = {
    !isEmpty(atlasIndex)
  }
}
