/*
 * The part of a geometry that falls in one leaf zone of the standard quadtree, with that zone.
 */
package com.garralin.atlas.index.vector.common.partition.partitioner.impl.quadtree

import org.locationtech.jts.geom.Geometry

class GeometryRectangle(geometry: Geometry, quadRectangle: QuadRectangle) extends Serializable {
  def getGeometry: Geometry = geometry

  def getQuadRectangle: QuadRectangle = quadRectangle
}
