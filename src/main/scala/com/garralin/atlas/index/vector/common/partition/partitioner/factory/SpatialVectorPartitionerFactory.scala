/*
 * Builds a spatial partitioner from what the data offers: its CRS, boundary, count and a sample,
 * as the factory says it needs them. canProcess selects the factory by PARTITION_MODE.
 */
package com.garralin.atlas.index.vector.common.partition.partitioner.factory

import com.garralin.atlas.index.vector.common.partition.ExpectPartitionInfo
import com.garralin.atlas.index.vector.common.partition.partitioner.SpatialVectorPartitioner
import org.locationtech.jts.geom.Envelope
import org.opengis.referencing.crs.CoordinateReferenceSystem

import scala.reflect.ClassTag

/**
 * 空间矢量分区器工厂
 */
trait SpatialVectorPartitionerFactory {

  def createPartitioner[Q, R, T: ClassTag](params: Map[String, String],
                                           crs: CoordinateReferenceSystem,
                                           boundary: Envelope, count: Long,
                                           sample: Seq[T],
                                           expectPartitionInfo: ExpectPartitionInfo): SpatialVectorPartitioner

  def canProcess(params: Map[String, String]): Boolean

  def needSample: Boolean

  def needCount: Boolean

  def needBoundary: Boolean
}

object SpatialVectorPartitionerFactory {
  //分区方式，如QuadTree、grid
  val PARTITION_MODE = "atlas.process.vector.partition.mode"
  //分区缓冲距离
  val PARTITION_BUFFER = "atlas.process.vector.partition.buffer"
}
