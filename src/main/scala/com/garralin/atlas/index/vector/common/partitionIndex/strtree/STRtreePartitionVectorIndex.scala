/*
 * Wraps a JTS STRtree as a partition index over envelopes. insert collects items, and build packs
 * them into the tree, which then accepts no further inserts. A range query either returns matches
 * as an iterator or pushes them to a callback. visit walks the packed tree depth first and reports
 * each item with its own bounds, and queryAll gathers those pairs through an ItemCollector.
 */
package com.garralin.atlas.index.vector.common.partitionIndex.strtree

import com.garralin.atlas.index.common.{IndexKeyValueVisitor, IndexVisitor}
import com.garralin.atlas.index.vector.common.partitionIndex.AtlasPartitionVectorIndex
import com.garralin.atlas.index.vector.common.partitionIndex.visitor.ItemCollector
import org.apache.commons.collections4.CollectionUtils
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.index.strtree.{AbstractNode, ItemBoundable, STRtree}

import scala.collection.JavaConverters._

/**
 * @Description: STRtree的partition实现
 **/
class STRtreePartitionVectorIndex[R] extends AtlasPartitionVectorIndex[R] {
  var strTree = new STRtree()

  override def insert(key: Envelope, obj: R): Unit = strTree.insert(key, obj)

  /**
   * Packs every inserted item. Any later insert makes JTS throw, so all inserts must come before
   * this call.
   */
  override def build(): Unit = strTree.build()

  override def query(env: Envelope): Iterator[R] = {
    // If build was never called, JTS packs the tree on the first query, which also closes it to
    // further inserts.
    var queryResult = strTree.query(env)
    if(CollectionUtils.isNotEmpty(queryResult)){
      queryResult.asScala.iterator.asInstanceOf[Iterator[R]]
    } else {
      Iterator.empty
    }
  }

  /**
   * 通过visitor的方式查询，对query方法的一次封装
   *
   * @param env     范围
   * @param visitor 回调函数
   */
  override def query(env: Envelope, visitor: IndexVisitor[R]): Unit = {
    strTree.query(env, new org.locationtech.jts.index.ItemVisitor() {
      override def visitItem(item: scala.Any): Unit = visitor.visitor(item.asInstanceOf[R])
    })
  }

  /**
   * 返回索引中的所有元素
   *
   * @return
   */
  override def queryAll(): Iterator[(Envelope, R)] = {
    if (strTree.isEmpty) {
      Iterator.empty
    } else {
      val itemCollector = ItemCollector[R]()
      visit(itemCollector)
       itemCollector.getTotalElement
    }
  }

  /**
   * 遍历索引中的所有元素，回调visitor
   *
   * @param visitor 回调函数
   */
  override def visit(visitor: IndexKeyValueVisitor[Envelope, R]): Unit = {
    if (!strTree.isEmpty) {
      itemVisitor(strTree.getRoot, visitor)
    }
  }

  /**
   * Children of a leaf are ItemBoundables that carry an item and its envelope. Children of inner
   * nodes are nodes, which are recursed into, so items arrive in the tree's packed order.
   */
  final def itemVisitor(node: AbstractNode, visitor: IndexKeyValueVisitor[Envelope, R]): Unit = {
    val boundables = node.getChildBoundables

    var i = 0
    while (i < boundables.size) {
      boundables.get(i) match {
        case itemBoundable: ItemBoundable =>
          visitor.visitor(itemBoundable.getBounds.asInstanceOf[Envelope], itemBoundable.getItem.asInstanceOf[R])
        case abstractNode: AbstractNode =>
          itemVisitor(abstractNode, visitor)
      }
      i += 1
    }
  }

  override def isEmpty: Boolean = strTree.isEmpty
}

object STRtreePartitionVectorIndex extends Serializable {
  def apply[R](): STRtreePartitionVectorIndex[R] = new STRtreePartitionVectorIndex[R]()
}
