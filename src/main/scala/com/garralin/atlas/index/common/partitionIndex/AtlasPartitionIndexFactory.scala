/*
 * Finds the index implementation for a partition index type. Factories registered with Java's
 * ServiceLoader are asked in turn through canProcess, and the first one that accepts the type
 * supplies createIndex.
 */
package com.garralin.atlas.index.common.partitionIndex

import com.garralin.atlas.common.error.NotFoundException

import java.util.ServiceLoader
import scala.collection.JavaConverters._

trait AtlasPartitionIndexFactory[Q, R] {
  def canProcess(indexType: PartitionIndexType): Boolean

  def createIndex: AtlasPartitionIndex[Q, R]
}

object AtlasPartitionIndexFactory {
  // 按索引类型查找可处理的索引工厂
  def apply[Q, R](indexType: PartitionIndexType): AtlasPartitionIndexFactory[Q, R] = {
    // A new ServiceLoader is created on every call, so providers are looked up again each time. If
    // no provider matches, NotFoundException is thrown.
    val factories = ServiceLoader.load(classOf[AtlasPartitionIndexFactory[Q, R]])
    val factoryOpt = factories.iterator().asScala
      .find(x => x.canProcess(indexType))

    factoryOpt
      .getOrElse(throw new NotFoundException("无法找到索引工厂!"))
  }
}
