/*
 * An item held by a standard quadtree node: its rectangle and the element stored with it.
 */
package com.garralin.atlas.index.vector.common.partition.partitioner.impl.quadtree

class QuadNode[T](r: QuadRectangle, element: T) extends Serializable {
  def getR: QuadRectangle = r

  def getElement: T = element
}
