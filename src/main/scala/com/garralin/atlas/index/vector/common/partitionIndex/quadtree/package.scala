/*
 * JTS keeps a quadtree node's subnodes in a protected field with no getter; getSubnode reads it,
 * giving the four quadrant slots (a slot stays null until its quadrant receives items).
 */
package com.garralin.atlas.index.vector.common.partitionIndex

import org.locationtech.jts.index.quadtree.{Node, NodeBase}

package object quadtree {

  private val subnodeField = {
    val field = classOf[NodeBase].getDeclaredField("subnode")
    field.setAccessible(true)
    field
  }

  implicit class RichNodeBase(node: NodeBase) {
    def getSubnode: Array[Node] = subnodeField.get(node).asInstanceOf[Array[Node]]
  }
}
