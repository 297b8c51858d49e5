/*
 * Visitor that appends LineString members to a buffer owned by the caller, which lets several
 * visits fill one shared result list.
 */
package com.garralin.atlas.data.vector.common.geom.visitor

import com.garralin.atlas.data.vector.common.geom.GeometryVisitor
import org.locationtech.jts.geom.{Geometry, LineString}
import org.slf4j.LoggerFactory

import scala.collection.mutable

class LineStringAddVisitor(lineStrings: mutable.Buffer[Geometry]) extends GeometryVisitor {
  private val logger = LoggerFactory.getLogger(getClass)

  override def visitor(geometry: Geometry): Unit = {
    geometry match {
      case line:LineString => lineStrings.append(line)
      // Members of any other type are left out with only a warning, so the caller's result
      // silently lacks them.
      case _ => logger.warn("无法添加当前图斑到结果中!")
     }
   }
 }

 object LineStringAddVisitor {
   def apply(lineStrings: mutable.Buffer[Geometry]): LineStringAddVisitor =
     new LineStringAddVisitor(lineStrings)
 }
