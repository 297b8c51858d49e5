/*
 * Builds a quadtree partitioner from sampled features or geometries. The expected partition count
 * sets the tree's depth bound, and the sample count sets each node's capacity. Every sample
 * envelope goes into a tree rooted at the dataset boundary, and partition ids are assigned before
 * the tree is wrapped.
 */
package com.garralin.atlas.index.vector.common.partition.partitioner.impl.quadtree

import com.garralin.atlas.common.error.NotSupportException
import com.garralin.atlas.index.vector.common.partition.partitioner.SpatialVectorPartitioner
import com.garralin.atlas.index.vector.common.partition.partitioner.factory.SpatialVectorPartitionerFactory
import com.garralin.atlas.index.vector.common.partition.{ExpectPartitionInfo, PartitionSystemProperties}
import org.locationtech.jts.geom.{Envelope, Geometry}
import org.opengis.feature.simple.SimpleFeature
import org.opengis.referencing.crs.CoordinateReferenceSystem

import scala.reflect.ClassTag

/**
 * 四叉树分区创建工厂
 */
class SpatialQuadTreeVectorPartitionerFactory  extends SpatialVectorPartitionerFactory{
  override def createPartitioner[Q, R, T: ClassTag](params: Map[String, String], crs: CoordinateReferenceSystem, boundary: Envelope, count: Long, samples: Seq[T], expectPartitionInfo: ExpectPartitionInfo): SpatialVectorPartitioner = {
    //分区缓冲
    if(params.contains(SpatialVectorPartitionerFactory.PARTITION_BUFFER)){
      // Buffered partitioning is rejected whenever the buffer key is present, whatever its value.
      throw NotSupportException("当前分区方案不支持缓冲分区!")
    }

    val expectPartitionNum = expectPartitionInfo.expectNum
    // 按四叉树稀释率换算出四叉树的最大层级
    val maxLevel = Math.ceil(expectPartitionNum.toDouble / PartitionSystemProperties.getPartitionQuadRate).toInt
    // The ceiling above is passed as the tree's maxLevel argument, and this line spreads the
    // samples over it. For example, an expected count of 100 and a rate of 4 give 25, and 10,000
    // samples then give 400 items per node.
    val maxItemsPerNode = Math.ceil(samples.size.toDouble / maxLevel).toInt

    val standardQuadTree = new StandardQuadTree[Int](new QuadRectangle(boundary), 0, maxItemsPerNode, maxLevel)

    for (i <- samples.indices) {
      // Only each sample's envelope is stored, with a dummy value of 1. A sample that is neither a
      // SimpleFeature nor a Geometry throws a MatchError.
      samples(i) match {
        case feature: SimpleFeature =>
          standardQuadTree.insert(new QuadRectangle(feature.getDefaultGeometry.asInstanceOf[Geometry].getEnvelopeInternal), 1)
        case geom: Geometry =>
          standardQuadTree.insert(new QuadRectangle(geom.getEnvelopeInternal), 1)
      }
    }

    // Ids are assigned only after every sample is inserted, so they reflect the finished tree.
    standardQuadTree.assignPartitionIds()
    new SpatialQuadTreeVectorPartitioner(standardQuadTree)

  }

  override def canProcess(params: Map[String, String]): Boolean = {
    // The factory is selected when the mode parameter equals QuadTree, ignoring case.
    params.get(SpatialVectorPartitionerFactory.PARTITION_MODE).exists(SpatialQuadTreeVectorPartitionerFactory.PARTITION_MODE.equalsIgnoreCase)
  }

  override def needSample: Boolean = true

  override def needCount: Boolean = true

  override def needBoundary: Boolean = true
}

object SpatialQuadTreeVectorPartitionerFactory {
  val PARTITION_MODE: String = "QuadTree"
}
