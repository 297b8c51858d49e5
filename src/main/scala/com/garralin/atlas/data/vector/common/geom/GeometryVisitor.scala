/*
 * Callback that receives each member geometry handed over by a traversal.
 */
package com.garralin.atlas.data.vector.common.geom

import org.locationtech.jts.geom.Geometry

trait GeometryVisitor {
  def visitor(geometry:Geometry):Unit
}
