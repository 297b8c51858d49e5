/*
 * Visitor that keeps every geometry it is given, of any type, in its own buffer in arrival order.
 */
package com.garralin.atlas.data.vector.common.geom.visitor

import com.garralin.atlas.data.vector.common.geom.GeometryVisitor
import org.locationtech.jts.geom.Geometry

import scala.collection.mutable

class CollectionGeometryVisitor() extends GeometryVisitor {
  private val geometries = mutable.Buffer[Geometry]()
  override def visitor(geometry: Geometry):Unit={
    geometries.append(geometry)
  }

  /**
   * Returns the buffer itself, so visits made after this call also show up in the returned
   * sequence.
   */
  def getGeometries:Seq[Geometry] = geometries
}

object CollectionGeometryVisitor {
  def apply(): CollectionGeometryVisitor = new CollectionGeometryVisitor()
}
