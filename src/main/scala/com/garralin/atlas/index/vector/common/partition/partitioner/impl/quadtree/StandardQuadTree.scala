/*
 * Quadtree over a fixed zone, built from sample rectangles to split space into partitions where
 * the data is dense. A node keeps its items until it holds more than maxItemsPerZone and its level
 * is below maxLevel; it then splits into four equal regions and hands down every item that fits
 * wholly in one of them. assignPartitionIds numbers the leaf zones depth first; the lookups then
 * answer with those leaf zones.
 */
package com.garralin.atlas.index.vector.common.partition.partitioner.impl.quadtree

import java.util

import com.garralin.atlas.algorithm.vector.overlay.geom.AtlasOverlayOp
import org.locationtech.jts.geom.{Geometry, GeometryFactory, PrecisionModel}

class StandardQuadTree[T](zone: QuadRectangle, level: Int, maxItemsPerZone: Int, maxLevel: Int) extends Serializable {

  //子区域：西北、东北、西南、东南
  private var regions: Array[StandardQuadTree[T]] = _

  /**
   * In a leaf this holds all of its items; once the node has split it keeps only the items that
   * fit wholly in none of the four children.
   */
  private var nodes: util.List[QuadNode[T]] = new util.ArrayList[QuadNode[T]]()

  //插入到当前树中的数据个数
  private var nodeNum: Int = 0

  def getZone: QuadRectangle = zone

  def getLevel: Int = level

  def getMaxItemsPerZone: Int = maxItemsPerZone

  def getMaxLevel: Int = maxLevel

  def getNodeNum: Int = nodeNum

  def setNodeNum(nodeNum: Int): Unit = this.nodeNum = nodeNum

  def getRegions: Array[StandardQuadTree[T]] = regions

  def setRegions(regions: Array[StandardQuadTree[T]]): Unit = this.regions = regions

  def getNodes: util.List[QuadNode[T]] = nodes

  def setNodes(nodes: util.List[QuadNode[T]]): Unit = this.nodes = nodes

  def isLeaf: Boolean = regions == null

  def insert(r: QuadRectangle, element: T): Unit = {
    nodeNum += 1
    if (isLeaf) {
      nodes.add(new QuadNode[T](r, element))
      // nodeNum counts every insert that passes through this node, including those handed on to
      // children, so it is the size of the whole subtree and not nodes.size().
      if (nodes.size() > maxItemsPerZone && level < maxLevel) split()
    } else {
      // Envelope.contains is closed, so an item lying on a shared edge fits several children, and
      // find takes the first in the order NW, NE, SW, SE.
      regions.find(_.getZone.contains(r)) match {
        case Some(region) => region.insert(r, element)
        // The item straddles the children, so it stays on this inner node and no child's nodeNum
        // changes.
        case None => nodes.add(new QuadNode[T](r, element))
      }
    }
  }

  private def split(): Unit = {
    val halfWidth = zone.width / 2
    val halfHeight = zone.height / 2
    // y is the minimum, so the upper half is the north. For zone (0, 0, 10, 10) the children are
    // NW (0, 5, 5, 5), NE (5, 5, 5, 5), SW (0, 0, 5, 5) and SE (5, 0, 5, 5).
    regions = Array(
      new QuadRectangle(zone.x, zone.y + halfHeight, halfWidth, halfHeight),
      new QuadRectangle(zone.x + halfWidth, zone.y + halfHeight, halfWidth, halfHeight),
      new QuadRectangle(zone.x, zone.y, halfWidth, halfHeight),
      new QuadRectangle(zone.x + halfWidth, zone.y, halfWidth, halfHeight))
      .map(r => new StandardQuadTree[T](r, level + 1, maxItemsPerZone, maxLevel))
    // Items are sent down through insert, which raises each child's nodeNum. A child that receives
    // too many items may split again. This node's own nodeNum already counted them and stays as it
    // is.
    val oldNodes = nodes
    nodes = new util.ArrayList[QuadNode[T]]()
    oldNodes.forEach(node => {
      regions.find(_.getZone.contains(node.getR)) match {
        case Some(region) =>
          region.insert(node.getR, node.getElement)
        case None => nodes.add(node)
      }
    })
  }

  /**
   * 为叶子节点分配分区编号
   */
  def assignPartitionIds(): Unit = {
    val leafZones = getLeafZones
    // Ids follow the depth-first leaf order. After a single root split, NW to SE get 0 to 3. If NE
    // then splits, its children take 1 to 4 and SW and SE take 5 and 6. Calling this again after
    // later splits renumbers the leaves.
    for (i <- 0 until leafZones.size()) leafZones.get(i).partitionId = i
  }

  def getLeafZones: util.List[QuadRectangle] = {
    val leafZones = new util.ArrayList[QuadRectangle]()
    // The list holds the leaves' own zone objects, so the ids written by assignPartitionIds land
    // on the rectangles that findZones and splitZones return.
    visitLeaves(leaf => leafZones.add(leaf.getZone))
    leafZones
  }

  /**
   * 获取与矩形相交的叶子区域
   */
  def findZones(r: QuadRectangle): util.List[QuadRectangle] = {
    val zones = new util.ArrayList[QuadRectangle]()
    // Zones are closed, so a rectangle lying on a shared edge is reported for both neighbouring
    // leaves.
    findLeaves(r, leaf => zones.add(leaf.getZone))
    zones
  }

  def splitZones(geometryRectangles: util.List[GeometryRectangle], geometry: Geometry): Unit = {
    splitZones(geometryRectangles, geometry, null)
  }

  /**
   * 获取与几何对象相交的叶子区域；给定精度模型时，几何对象按区域裁切
   */
  def splitZones(geometryRectangles: util.List[GeometryRectangle], geometry: Geometry,
                 precisionModel: PrecisionModel): Unit = {
    // The geometry's envelope only prunes the subtrees. Each leaf it reaches is then tested
    // against the real geometry, so a leaf that the envelope touches but the shape misses is
    // skipped.
    findLeaves(new QuadRectangle(geometry.getEnvelopeInternal), leaf => {
      val envelope = leaf.getZone.getEnvelope
      if (precisionModel == null) {
        if (geometry.intersects(new GeometryFactory().toGeometry(envelope))) {
          geometryRectangles.add(new GeometryRectangle(geometry, leaf.getZone))
        }
      } else {
        val piece = AtlasOverlayOp.clipEnvelope(geometry, envelope, precisionModel)
        // A clip that comes back null or empty adds nothing for that leaf.
        if (piece != null && !piece.isEmpty) {
          geometryRectangles.add(new GeometryRectangle(piece, leaf.getZone))
        }
      }
    })
  }

  private def visitLeaves(fn: StandardQuadTree[T] => Unit): Unit = {
    if (isLeaf) fn(this) else regions.foreach(_.visitLeaves(fn))
  }

  private def findLeaves(r: QuadRectangle, fn: StandardQuadTree[T] => Unit): Unit = {
    // A subtree whose zone misses r is skipped whole, so a rectangle that lies wholly outside the
    // root zone finds no leaves.
    if (zone.intersects(r)) {
      if (isLeaf) fn(this) else regions.foreach(_.findLeaves(r, fn))
    }
  }
}
