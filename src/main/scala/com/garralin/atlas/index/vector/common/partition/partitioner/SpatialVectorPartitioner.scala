/*
 * Assigns spatial objects (features, geometries, envelopes) to numbered partitions. partition
 * pairs an object with every partition it falls in; partitionSplit cuts a feature's geometry at the
 * partition borders and pairs each piece, rebuilt as a feature of the transform's target type,
 * with its partition.
 */
package com.garralin.atlas.index.vector.common.partition.partitioner

import com.garralin.atlas.data.vector.common.feature.sf.Transform
import org.locationtech.jts.geom.PrecisionModel

import scala.reflect.ClassTag

/**
 * 空间矢量分区器
 */
trait SpatialVectorPartitioner extends Serializable {

  def partition[T: ClassTag](spatialObject: T): Iterator[(Int, T)]

  def partitionSplit[T: ClassTag](spatialObject: T, transform: Transform, geoIndex: Int,
                                  precisionModel: PrecisionModel, splitFieldIndex: Int): Iterator[(Int, T)]

  def findPartitionIndex[Q: ClassTag](spatialObject: Q): Array[Int]

  def getNumPartitions: Int

  def isEqualsTo(spatialVectorPartitioner: SpatialVectorPartitioner): Boolean

  def copy(): SpatialVectorPartitioner
}
