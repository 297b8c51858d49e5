/*
 * Stand-in for GeoTools' WKTWriter2 (org.geotools.geometry.jts): writes JTS geometries as WKT,
 * handed on to JTS's WKTWriter. Only the members this project calls.
 */
package org.geotools.geometry.jts

import java.io.Writer

import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.io.WKTWriter

class WKTWriter2 extends WKTWriter {

  // the text reaches the writer's stream when write returns
  override def write(geometry: Geometry, writer: Writer): Unit = {
    super.write(geometry, writer)
    writer.flush()
  }
}
