/*
 * JTS keeps a quadtree's root package-private and a node's subnodes in a protected field, with no
 * public getters; getRoot and getSubnode read them. A subnode slot stays null until its quadrant
 * receives items.
 */
package com.garralin.atlas.index.vector.common.partitionIndex

import org.locationtech.jts.index.quadtree.{Node, NodeBase, Quadtree, Root}

package object quadtree {

  private def accessible(clazz: Class[_], name: String) = {
    val field = clazz.getDeclaredField(name)
    field.setAccessible(true)
    field
  }

  private val rootField = accessible(classOf[Quadtree], "root")

  private val subnodeField = accessible(classOf[NodeBase], "subnode")

  implicit class RichQuadtree(quadtree: Quadtree) {
    def getRoot: Root = rootField.get(quadtree).asInstanceOf[Root]
  }

  implicit class RichNodeBase(node: NodeBase) {
    def getSubnode: Array[Node] = subnodeField.get(node).asInstanceOf[Array[Node]]
  }
}
