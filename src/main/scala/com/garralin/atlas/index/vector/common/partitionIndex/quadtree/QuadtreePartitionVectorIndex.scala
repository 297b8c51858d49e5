/*
 * Wraps a JTS Quadtree as a partition index over envelopes, all held in the single quadtree field.
 * Items enter the tree on insert, so build has nothing to do and queries work at any time. A range
 * query either returns matches as an iterator or pushes each one to a callback. A full traversal
 * reports the root's own items, then walks its subnodes depth first, and queryAll collects the
 * pairs it reports through an ItemCollector.
 */
package com.garralin.atlas.index.vector.common.partitionIndex.quadtree

import java.util

import com.garralin.atlas.index.common.{IndexKeyValueVisitor, IndexVisitor}
import com.garralin.atlas.index.vector.common.partitionIndex.AtlasPartitionVectorIndex
import com.garralin.atlas.index.vector.common.partitionIndex.visitor.ItemCollector
import org.apache.commons.collections4.CollectionUtils
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.index.quadtree.{Node, Quadtree}

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * @Description: quadtree的partition实现
 **/
class QuadtreePartitionVectorIndex[R] extends AtlasPartitionVectorIndex[R] {

  /**
   * insert changes this tree, and queries, visit and isEmpty read it.
   */
  val quadtree = new Quadtree()

  override def insert(key: Envelope, obj: R): Unit = quadtree.insert(key, obj)

  /**
   * Quadtree在insert时已完成构建，build方法留空
   *
   */
  override def build(): Unit = {}

  override def query(query: Envelope): Iterator[R] = {
    val queryResult = quadtree.query(query)
    if (CollectionUtils.isNotEmpty(queryResult)) {
      // The tree stores untyped items, so erasure leaves this cast unchecked. A value of another
      // type fails only when the caller uses it as R.
      queryResult.asScala.iterator.asInstanceOf[Iterator[R]]
    } else {
      Iterator.empty
    }
  }

  /**
   * 通过visitor的方式查询，对query方法的一次封装
   *
   * @param query   范围
   * @param visitor 回调函数
   */
  override def query(query: Envelope, visitor: IndexVisitor[R]): Unit = {
    // Adapts the callback to a JTS ItemVisitor, so matches are handed over one by one without
    // building a result list.
    quadtree.query(query, new org.locationtech.jts.index.ItemVisitor() {
      override def visitItem(item: scala.Any): Unit = visitor.visitor(item.asInstanceOf[R])
    })
  }

  override def queryAll(): Iterator[(Envelope, R)] = {
    val root = quadtree.getRoot
    // An empty root gives an empty iterator without creating a collector.
    if (!root.isEmpty) {
      val visitor = ItemCollector[R]()
      visit(visitor)
      visitor.getTotalElement
    } else{
      Iterator.empty
    }
  }

  /**
   * 遍历root子节点中的所有元素，回调visitor
   *
   * @param visitor 回调函数
   */
  override def visit(visitor: IndexKeyValueVisitor[Envelope, R]): Unit = {
    val root = quadtree.getRoot
    if (!root.isEmpty) {
      // The root has no extent of its own; the items it holds, those that straddle an axis through
      // the origin, are reported with the whole plane.
      visitorItems(new Envelope(-Double.MaxValue, Double.MaxValue, -Double.MaxValue, Double.MaxValue), root.getItems, visitor)
      // A subnode slot stays null until its quadrant receives items, so those slots are skipped.
      root.getSubnode.foreach(node => if (node != null) itemsVisitor(node, visitor))
    }
  }

  /**
   * Reports the node's own items first and then recurses into each non-null child, giving a
   * pre-order walk.
   */
  def itemsVisitor(node: Node, visitor: IndexKeyValueVisitor[Envelope, R]):Unit = {
    //访问node中的items
    visitorItems(node.getEnvelope, node.getItems(), visitor)
    if (node.hasChildren) {
      val oSubNodes = node.getSubnode
      for (subNode <- oSubNodes) {
        if (subNode != null) {
          itemsVisitor(subNode, visitor)
        }
      }
    }

  }

  /**
   * Every item in the list is reported with the node's envelope, not its inserted one: a 1x1 item
   * in a 16x16 node arrives with the 16x16 box. Null entries are skipped, and an empty or null
   * list does nothing.
   */
  private def visitorItems(envelope: Envelope, items: util.List[_], visitor: IndexKeyValueVisitor[Envelope, R]): Unit = {
    if (CollectionUtils.isNotEmpty(items)) {
      for (i <- 0 until items.size()) {
        val item = items.get(i)
        if(item != null){
          visitor.visitor(envelope, item.asInstanceOf[R])
        }
      }
    }
  }

  private def appendSubNode(node: Node, subNodes : mutable.Buffer[Node]): Unit = {
    //这样判断，会不会存在有children,但是children是空或者null,但是很有可能
    //不过判断children里面是否还有值了，还要做非空处理，这样效率会变得很低
    if (node.hasChildren) {

      val oSubNodes = node.getSubnode
      oSubNodes.foreach{
        oSubNode=>
          if(oSubNode != null){
            subNodes += oSubNode
          }
      }
    }
  }

  override def isEmpty: Boolean = quadtree.isEmpty
}

object QuadtreePartitionVectorIndex extends Serializable {
  def apply[R](): QuadtreePartitionVectorIndex[R] = new QuadtreePartitionVectorIndex[R]()
}
