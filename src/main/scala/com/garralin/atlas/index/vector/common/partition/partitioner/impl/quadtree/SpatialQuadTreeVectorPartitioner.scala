/*
 * Maps simple features to the leaf zones of a StandardQuadTree and can cut non-point geometries
 * along zone boundaries. partition and partitionSplit accept only SimpleFeature input and throw
 * NotSupportException for anything else. findPartitionIndex serves raw Geometry or Envelope
 * queries. The partition count is fixed from the leaf count when the object is built. isSplit
 * decides whether partitionSplit clips geometries or copies the whole geometry to each
 * intersecting zone.
 */
package com.garralin.atlas.index.vector.common.partition.partitioner.impl.quadtree

import java.util
import java.util.Objects

import com.garralin.atlas.algorithm.vector.overlay.geom.AtlasOverlayOp
import com.garralin.atlas.common.error.NotSupportException
import com.garralin.atlas.data.vector.common.envelope.RichEnvelope
import com.garralin.atlas.data.vector.common.feature.sf.{SimpleFeatureBuilderUtils, Transform}
import com.garralin.atlas.index.vector.common.partition.partitioner.{SpatialVectorPartitioner, SplitFeatureHandle}
import org.apache.commons.collections4.CollectionUtils
import org.locationtech.jts.geom.{Envelope, Geometry, Point, PrecisionModel}
import org.opengis.feature.simple.SimpleFeature

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.reflect.ClassTag

/**
 * 基于四叉树的分区
 *
 * @param quadTree 四叉树
 */
class SpatialQuadTreeVectorPartitioner(var quadTree: StandardQuadTree[Int]) extends SpatialVectorPartitioner {
  /**
   * Computed once in the constructor, so assigning a new quadTree later does not update this
   * count.
   */
  var numPartitions: Int = SpatialQuadTreeVectorPartitioner.getLeafGrids(quadTree).size
  /**
   * When set to false, partitionSplit still emits one feature per intersecting zone but keeps the
   * unclipped geometry.
   */
  var isSplit: Boolean = true

  /**
   * 获取当前的四叉树
   *
   * @return 四叉树
   */
  def getQuadTree: StandardQuadTree[Int] = quadTree

  /**
   * 根据数据对象计算所属分区
   *
   * @param spatialObject 数据对象
   * @tparam T 类型
   * @return 分区号与传入对象集合
   */
  override def partition[T: ClassTag](spatialObject: T): Iterator[(Int, T)] = {
    // The null check must come first, because the guard below calls getClass on the object.
    Objects.requireNonNull(spatialObject, "数据对象不能为空!")
    spatialObject match {
      case f if classOf[SimpleFeature].isAssignableFrom(f.getClass) =>
        val sf = spatialObject.asInstanceOf[SimpleFeature]
        val geometry = sf.getDefaultGeometry.asInstanceOf[Geometry]
        val isPoint = geometry.isInstanceOf[Point]
        // 获取几何对象的最小外接矩形
        val envelope = geometry.getEnvelopeInternal
        // Every zone rectangle matched by the envelope is a candidate, and point features are
        // filtered further in findZones.
        findZones(envelope, isPoint, spatialObject)
      case _ =>
        throw NotSupportException("不支持当前数据类型:" + spatialObject.getClass.getSimpleName)
    }
  }

  /**
   * 根据数据对象计算所属分区，同时进行切割
   *
   * @param spatialObject  数据对象
   * @param transform      数据字段相关映射
   * @param geoIndex       几何字段索引
   * @param precisionModel 几何精度类型
   * @param splitFieldIndex 切割字段索引
   * @tparam T 类型
   * @return 分区号与传入对象集合
   */
  override def partitionSplit[T: ClassTag](spatialObject: T, transform: Transform, geoIndex: Int, precisionModel: PrecisionModel, splitFieldIndex: Int): Iterator[(Int, T)] = {
    Objects.requireNonNull(spatialObject, "数据对象不能为空!")
    spatialObject match {
      case f if classOf[SimpleFeature].isAssignableFrom(f.getClass) =>
        val sf = spatialObject.asInstanceOf[SimpleFeature]
        val isPoint = sf.getDefaultGeometry.isInstanceOf[Point]

        val geometry = sf.getDefaultGeometry.asInstanceOf[Geometry]
        // A point cannot be cut, so it takes the same path as partition.
        if (isPoint) {
          // 对于点数据，不需要进行切割，直接获取外接矩形处理即可
          val envelope = geometry.getEnvelopeInternal
          findZones(envelope, isPoint, spatialObject)
        } else {
          val result: ArrayBuffer[(Int, T)] = ArrayBuffer[(Int, T)]()
          // Each returned entry pairs a piece of the geometry with the quad rectangle whose
          // partitionId it will be stored under.
          val geometryRectangles = splitZones(geometry, precisionModel)
          // 进行切割
          if (!CollectionUtils.isEmpty(geometryRectangles)) {
            val sfb = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(transform.getTargetSft)
            // 切割分配后的格网
            for (index <- 0 until geometryRectangles.size) {
              val geometryRectangle = geometryRectangles.get(index)
              val resultGeoms = new util.ArrayList[Geometry]
              if (isSplit) {
                // Clips the geometry to the zone's envelope and may add several parts to
                // resultGeoms, each of which becomes its own feature below.
                AtlasOverlayOp.splitGeometry(geometryRectangle.getGeometry, geometryRectangle.getQuadRectangle.getEnvelope, precisionModel, resultGeoms, AtlasOverlayOp.SPLIT_LIMIT)
              } else {
                resultGeoms.add(geometryRectangle.getGeometry)
              }
              for (subIndex <- 0 until resultGeoms.size) {
                // Each part is rebuilt as a new feature on the target schema, using the transform,
                // the geometry index and the split field index, with sf as the source.
                val subFeature = SplitFeatureHandle.getNewFeature(sfb, resultGeoms.get(subIndex), transform, geoIndex, splitFieldIndex, sf)
                result.append((geometryRectangle.getQuadRectangle.partitionId, subFeature.asInstanceOf[T]))
              }
            }
          }
          // A feature that intersects no zone produces an empty iterator and so is dropped.
          result.iterator
        }
      case _ =>
        throw NotSupportException("不支持当前数据类型:" + spatialObject.getClass.getSimpleName)
    }
  }

  /**
   * 根据数据对象查找分区号
   *
   * @return 分区号
   */
  override def findPartitionIndex[Q: ClassTag](spatialObject: Q): Array[Int] = {
    // Only Geometry and Envelope inputs match; any other type ends in a MatchError.
    spatialObject match {
      case a if classOf[Geometry].isAssignableFrom(a.getClass) =>
        val geom = spatialObject.asInstanceOf[Geometry]
        val geometryRectangles = new util.ArrayList[GeometryRectangle]()
        // The Geometry path uses the tree's splitZones with no precision model, while the Envelope
        // path below uses rectangle lookup.
        quadTree.splitZones(geometryRectangles, geom)
        geometryRectangles.asScala.map(_.getQuadRectangle.partitionId).toArray
      case a if classOf[Envelope].isAssignableFrom(a.getClass) =>
        val env = spatialObject.asInstanceOf[Envelope]
        val partitions = quadTree.findZones(new QuadRectangle(env))
        partitions.asScala.toArray.map(_.partitionId)
    }
  }

  def findZones[T](envelope: Envelope, isPoint: Boolean, spatialObject: T): Iterator[(Int, T)] = {
    val matchPartitions = quadTree.findZones(new QuadRectangle(envelope))
    val result: ArrayBuffer[(Int, T)] = ArrayBuffer[(Int, T)]()
    if (CollectionUtils.isNotEmpty(matchPartitions)) {
      val partitionBuffer = matchPartitions.asScala
      // 点要素取其几何对象参与判断
      lazy val point = spatialObject match {
        case feature: SimpleFeature => feature.getDefaultGeometry.asInstanceOf[Point]
        case _ => spatialObject.asInstanceOf[Point]
      }
      // 判断返回,对于点要素只返回最小外接矩形一半以内的分区编号
      for (i <- partitionBuffer.indices) {
        val rectangle = partitionBuffer(i)
        // Non-point objects keep every matched zone, while a point is kept only for zones whose
        // envelope passes coverHalf for it, so a point touching several rectangles is not assigned
        // to all of them.
        if (!isPoint || RichEnvelope(rectangle.getEnvelope).coverHalf(point)) {
          result.append((rectangle.partitionId, spatialObject))
        }
      }
    }
    result.iterator
  }

  def splitZones[T](geometry: Geometry, precisionModel: PrecisionModel): util.List[GeometryRectangle] = {
    // 获取几何对象相交的分区
    val geometryRectangles = new util.ArrayList[GeometryRectangle]()
    quadTree.splitZones(geometryRectangles, geometry, precisionModel)
    geometryRectangles
  }

  /**
   * @return 用于分区的格网个数
   */
  override def getNumPartitions: Int = numPartitions

  /**
   * 比较两个分区器是否相同
   *
   * @param spatialVectorPartitioner 要比较的分区器
   */
  override def isEqualsTo(spatialVectorPartitioner: SpatialVectorPartitioner): Boolean = {
    if (spatialVectorPartitioner.isInstanceOf[SpatialQuadTreeVectorPartitioner]) {
      val partitioner: SpatialQuadTreeVectorPartitioner = spatialVectorPartitioner.asInstanceOf[SpatialQuadTreeVectorPartitioner]
      // Quick rejection: partitioners with different leaf counts are never equal.
      if (getNumPartitions != partitioner.getNumPartitions) {
        return false
      }

      // Only the root zone, level, maxItemsPerZone and maxLevel are compared; the individual leaf
      // boundaries are not checked one by one.
      quadTree.getZone.equals(partitioner.quadTree.getZone) &&
        quadTree.getLevel == partitioner.quadTree.getLevel &&
        quadTree.getMaxItemsPerZone == partitioner.quadTree.getMaxItemsPerZone &&
        quadTree.getMaxLevel == partitioner.quadTree.getMaxLevel
    } else {
      false
    }
  }

  /**
   * 拷贝
   *
   * @return 分区器
   */
  override def copy(): SpatialVectorPartitioner = StandardQuadTreeSerializer.copy(this)
}

/**
 * Serializable so that the companion can be captured alongside partitioner instances.
 */
object SpatialQuadTreeVectorPartitioner extends Serializable {
  /**
   * 构建分区
   *
   * @param quadTree 四叉树
   * @return 分区器
   */
  def apply(quadTree: StandardQuadTree[Int]): SpatialQuadTreeVectorPartitioner = new SpatialQuadTreeVectorPartitioner(quadTree)

  /**
   * 获取四叉树叶子元素
   *
   * @param quadTree 四叉树
   * @return 地理格网范围集合
   */
  def getLeafGrids(quadTree: StandardQuadTree[Int]): Seq[Envelope] = {
    Objects.requireNonNull(quadTree, "输入的四叉树不能为空")
    // The envelopes come back in the same order as getLeafZones, and their number sets
    // numPartitions.
    val zones = quadTree.getLeafZones.asScala
    val grids = new ArrayBuffer[Envelope]()
    for (zoneIndex <- zones.indices) {
      grids.append(zones(zoneIndex).getEnvelope)
    }
    grids
  }

}
