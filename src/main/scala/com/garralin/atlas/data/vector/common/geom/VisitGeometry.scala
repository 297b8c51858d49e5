/*
 * Walks a collection one level deep and passes each direct member to the visitor in index order.
 */
package com.garralin.atlas.data.vector.common.geom

import org.locationtech.jts.geom.GeometryCollection

object VisitGeometry {
  def visitorGeometry(geometryCollection: GeometryCollection,vGeometry:GeometryVisitor):Unit = {
    for (index <- 0 until geometryCollection.getNumGeometries){
      vGeometry.visitor(geometryCollection.getGeometryN(index))
    }
  }
}
