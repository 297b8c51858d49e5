/*
 * Contract for writing a JTS Geometry to a StandardOutput under an int geometry type, with
 * getLength giving its encoded length and canProcess letting the factory pick an implementation.
 */
package com.garralin.atlas.data.vector.serialization.common

import com.garralin.atlas.common.io.StandardOutput
import com.garralin.atlas.common.log.LazyLogging
import org.locationtech.jts.geom.{Geometry, GeometryFactory}

object GeometrySerializer {
  val SERIALIZER = "atlas.vector.serializer"
}

trait GeometrySerializer extends LazyLogging{
  def getLength(geometryType: Int, geometry: Geometry): Int

  def serializer(standardOutput: StandardOutput, geometryType: Int, geometry: Geometry, gf: GeometryFactory)

  def canProcess(params: Map[String, String]): Boolean
}
