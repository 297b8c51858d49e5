/*
 * Partitions spatial objects by the cells of a regular grid. An object goes to every cell its
 * envelope, grown by the buffer, touches; a point goes to the one cell it lies in. partitionSplit
 * clips a geometry to each cell it touches and rebuilds every piece as a feature of the
 * transform's target type.
 */
package com.garralin.atlas.index.vector.common.partition.partitioner.impl.grid

import java.util
import java.util.Objects

import com.garralin.atlas.algorithm.vector.overlay.geom.AtlasOverlayOp
import com.garralin.atlas.common.error.NotSupportException
import com.garralin.atlas.data.vector.common.feature.sf.{SimpleFeatureBuilderUtils, Transform}
import com.garralin.atlas.index.vector.common.partition.partitioner.{SpatialVectorPartitioner, SplitFeatureHandle}
import org.locationtech.jts.geom.{Envelope, Geometry, Point, PrecisionModel}
import org.opengis.feature.simple.SimpleFeature

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

class SpatialGridTreeVectorPartitioner(val gridTree: GridTree, val buffer: Double) extends SpatialVectorPartitioner {

  /**
   * The object itself is paired, unchanged, with each cell id; a SimpleFeature is located by its
   * default geometry, and any other object is passed to findPartitionIndex as it is.
   */
  override def partition[T: ClassTag](spatialObject: T): Iterator[(Int, T)] = {
    findPartitionIndex(getGeometry(spatialObject)).iterator.map(id => (id, spatialObject))
  }

  override def partitionSplit[T: ClassTag](spatialObject: T, transform: Transform, geoIndex: Int,
                                           precisionModel: PrecisionModel, splitFieldIndex: Int): Iterator[(Int, T)] = {
    // Only a SimpleFeature can be split, because each piece is rebuilt from the source feature's
    // attributes.
    val sf = spatialObject match {
      case feature: SimpleFeature => feature
      case _ => throw NotSupportException("不支持当前数据类型:" + spatialObject.getClass.getSimpleName)
    }
    val geometry = sf.getDefaultGeometry.asInstanceOf[Geometry]
    // A point cannot be cut, so it keeps its original feature in its single cell and does not go
    // through the transform.
    if (geometry.isInstanceOf[Point]) return partition(spatialObject)
    // One builder of the target type serves every piece of this feature.
    val sfb = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(transform.getTargetSft)
    findPartitionIndex(geometry).iterator.flatMap(id => {
      val pieces = new util.ArrayList[Geometry]()
      val cell = gridTree.getCell(id)
      // The geometry is first clipped to the cell envelope, then splitGeometry fills pieces from
      // the clipped part, bounded by SPLIT_LIMIT; each piece becomes a new feature with a fresh
      // UUID under the same cell id.
      AtlasOverlayOp.splitGeometry(AtlasOverlayOp.clipEnvelope(geometry, cell, precisionModel), cell,
        precisionModel, pieces, AtlasOverlayOp.SPLIT_LIMIT)
      pieces.asScala.map(piece =>
        (id, SplitFeatureHandle.getNewFeature(sfb, piece, transform, geoIndex, splitFieldIndex, sf).asInstanceOf[T]))
    })
  }

  override def findPartitionIndex[Q: ClassTag](spatialObject: Q): Array[Int] = {
    spatialObject match {
      case point: Point =>
        // A zero-size point envelope floors to a single column and row, clamped to an edge cell
        // when outside the grid, so the point gets exactly one cell; the buffer is not applied to
        // points.
        gridTree.findCells(new Envelope(point.getCoordinate)).take(1).toArray
      case geometry: Geometry =>
        // The envelope is copied before expandBy because getEnvelopeInternal hands back the
        // geometry's own envelope, which would otherwise be enlarged. Example: cells 10 wide from
        // x 0, buffer 0.5, geometry x 9.8..9.9 grows to 9.3..10.4 and touches columns 0 and 1.
        val envelope = new Envelope(geometry.getEnvelopeInternal)
        envelope.expandBy(buffer)
        gridTree.findCells(envelope).toArray
      case envelope: Envelope =>
        // The caller's envelope is copied so the buffer does not change it.
        val bufferEnvelope = new Envelope(envelope)
        bufferEnvelope.expandBy(buffer)
        gridTree.findCells(bufferEnvelope).toArray
      case _ =>
        throw NotSupportException("不支持当前数据类型:" + spatialObject.getClass.getSimpleName)
    }
  }

  private def getGeometry(spatialObject: Any): Any = {
    Objects.requireNonNull(spatialObject, "数据对象不能为空!")
    spatialObject match {
      case feature: SimpleFeature => feature.getDefaultGeometry
      case other => other
    }
  }

  /**
   * Cell ids run from 0 to this count minus one.
   */
  override def getNumPartitions: Int = gridTree.getNumCells

  /**
   * Settings are compared rather than instances: buffer, direction, cell height and width, exact
   * start point and boundary must all match, and any other partitioner type is never equal.
   */
  override def isEqualsTo(spatialVectorPartitioner: SpatialVectorPartitioner): Boolean = {
    spatialVectorPartitioner match {
      case p: SpatialGridTreeVectorPartitioner =>
        p.buffer == buffer && p.gridTree.getDirection == gridTree.getDirection &&
          p.gridTree.getCellHeight == gridTree.getCellHeight && p.gridTree.getCellWidth == gridTree.getCellWidth &&
          p.gridTree.getStartPoint.equalsExact(gridTree.getStartPoint) && p.gridTree.getBoundary.equals(gridTree.getBoundary)
      case _ => false
    }
  }

  /**
   * The new partitioner shares the same GridTree instance.
   */
  override def copy(): SpatialVectorPartitioner = new SpatialGridTreeVectorPartitioner(gridTree, buffer)
}

object SpatialGridTreeVectorPartitioner extends Serializable {
  /**
   * With a zero buffer only the cells the envelope itself touches are returned.
   */
  def apply(gridTree: GridTree): SpatialGridTreeVectorPartitioner = new SpatialGridTreeVectorPartitioner(gridTree, 0)

  def apply(gridTree: GridTree, buffer: Double): SpatialGridTreeVectorPartitioner = new SpatialGridTreeVectorPartitioner(gridTree, buffer)
}
