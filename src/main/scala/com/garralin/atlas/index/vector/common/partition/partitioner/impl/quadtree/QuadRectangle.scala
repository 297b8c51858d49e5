/*
 * An axis-aligned rectangle of the standard quadtree (origin, width, height), with the partition
 * id a leaf zone is given. Two rectangles are equal when their geometry is, whatever their ids.
 */
package com.garralin.atlas.index.vector.common.partition.partitioner.impl.quadtree

import org.locationtech.jts.geom.Envelope

class QuadRectangle(val x: Double, val y: Double, val width: Double, val height: Double) extends Serializable {

  var partitionId: Int = -1

  def this(envelope: Envelope) = this(envelope.getMinX, envelope.getMinY, envelope.getWidth, envelope.getHeight)

  def getEnvelope: Envelope = new Envelope(x, x + width, y, y + height)

  def contains(r: QuadRectangle): Boolean = getEnvelope.contains(r.getEnvelope)

  def intersects(r: QuadRectangle): Boolean = getEnvelope.intersects(r.getEnvelope)

  override def equals(obj: Any): Boolean = obj match {
    case r: QuadRectangle => x == r.x && y == r.y && width == r.width && height == r.height
    case _ => false
  }

  override def hashCode(): Int = getEnvelope.hashCode()

  override def toString: String = s"QuadRectangle(x=$x, y=$y, width=$width, height=$height, partitionId=$partitionId)"
}
