/*
 * Reads the WKT text of a shapefile's prj file, trimmed.
 */
package com.garralin.atlas.data.vector.shapefile.common.prj

import java.nio.charset.StandardCharsets

import com.garralin.atlas.common.io.StandardInput

/**
 * prj文件读取
 */
object PrjReader {
  def read(standardInput: StandardInput): String = {
    val bytes = new Array[Byte](standardInput.getLength.toInt)
    if (bytes.nonEmpty) standardInput.read(bytes)
    new String(bytes, StandardCharsets.UTF_8).trim
  }
}
