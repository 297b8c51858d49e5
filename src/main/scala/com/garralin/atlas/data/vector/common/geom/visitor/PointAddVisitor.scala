/*
 * Visitor that appends Point members to a buffer supplied and owned by the caller, filling a
 * shared result.
 */
package com.garralin.atlas.data.vector.common.geom.visitor

import com.garralin.atlas.data.vector.common.geom.GeometryVisitor
import org.locationtech.jts.geom.{Geometry, Point}
import org.slf4j.LoggerFactory

import scala.collection.mutable

class PointAddVisitor(points:mutable.Buffer[Geometry]) extends GeometryVisitor{
  private val logger = LoggerFactory.getLogger(getClass)

  override def visitor(geometry: Geometry): Unit = {
    geometry match {
      case point:Point => points.append(point)
      // Other member types are skipped with just a logged warning and are not added.
      case _ => logger.warn("无法添加当前图斑到结果中!")
    }
  }
}

object PointAddVisitor{
  def apply(points: mutable.Buffer[Geometry]): PointAddVisitor = new PointAddVisitor(points)
}
