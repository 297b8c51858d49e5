/*
 * Visitor that appends Polygon members to a buffer supplied and owned by the caller, filling a
 * shared result.
 */
package com.garralin.atlas.data.vector.common.geom.visitor

import com.garralin.atlas.data.vector.common.geom.GeometryVisitor
import org.locationtech.jts.geom.{Geometry, Polygon}
import org.slf4j.LoggerFactory

import scala.collection.mutable

class PolygonAddVisitor(polygons:mutable.Buffer[Geometry]) extends GeometryVisitor{
  private val logger = LoggerFactory.getLogger(getClass)

  override def visitor(geometry: Geometry): Unit = {
    geometry match {
      case polygon:Polygon => polygons.append(polygon)
      // Members that are not polygons are skipped with a warning, so the result holds polygons
      // only.
      case _ => logger.warn("无法添加当前图斑到结果中!")
    }
  }
}

object PolygonAddVisitor{
  def apply(polygons: mutable.Buffer[Geometry]): PolygonAddVisitor = new PolygonAddVisitor(polygons)
}
