/*
 * Turns an index type name into a PartitionIndexType by asking each implementation registered with
 * ServiceLoader whether it canProcess that string.
 */
package com.garralin.atlas.index.common.partitionIndex

import com.garralin.atlas.common.error.NotFoundException

import java.util.ServiceLoader
import scala.collection.JavaConverters._

/**
 * 分区索引类型
 */
trait PartitionIndexType extends Serializable{
  def canProcess(indexType: String): Boolean
}

object PartitionIndexType extends Serializable {
  def apply[Q, T](indexType: String): PartitionIndexType = {
    val factories = ServiceLoader.load(classOf[PartitionIndexType])
    val factoryOpt = factories.iterator().asScala
      .find(x => x.canProcess(indexType))
    // The first provider that matches is returned. When none matches, the method throws
    // NotFoundException instead of returning null.
    factoryOpt
      .getOrElse(throw new NotFoundException("无法找到索引类型!"))
  }
}
