/*
 * Writes a CRS into a shapefile's prj file as single-line WKT.
 */
package com.garralin.atlas.data.vector.shapefile.common.prj

import java.nio.charset.StandardCharsets

import com.garralin.atlas.common.io.StandardOutput
import com.garralin.atlas.data.vector.common.crs.RichCRS
import org.opengis.referencing.crs.CoordinateReferenceSystem

/**
 * prj文件写入
 */
object PrjWriter {
  def write(crs: CoordinateReferenceSystem, standardOutput: StandardOutput): Unit = {
    if (crs != null) standardOutput.write(crs.toLineWKT.getBytes(StandardCharsets.UTF_8))
    standardOutput.flush()
  }
}
