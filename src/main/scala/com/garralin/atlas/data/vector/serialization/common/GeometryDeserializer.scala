/*
 * Contract for rebuilding a JTS Geometry from either a StandardInput or a ByteBuffer, given an int
 * geometry type and the GeometryFactory that builds the result; canProcess lets the factory pick
 * an implementation.
 */
package com.garralin.atlas.data.vector.serialization.common

import java.nio.ByteBuffer

import com.garralin.atlas.common.io.StandardInput
import org.locationtech.jts.geom.{Geometry, GeometryFactory}

object GeometryDeserializer {
  val DESERIALIZER = "atlas.vector.deserializer"
}

trait GeometryDeserializer {

  def deserializer(standardInput: StandardInput, geometryType: Int, gf: GeometryFactory): Geometry

  def canProcess(params: Map[String, String]): Boolean

  def deserializer(byteBuffer: ByteBuffer, geometryType: Int, gf: GeometryFactory): Geometry
}
