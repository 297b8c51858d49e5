/*
 * Writes a shapefile's cpg file: the charset's name alone, e.g. "UTF-8".
 */
package com.garralin.atlas.data.vector.shapefile.common.cpg

import java.nio.charset.{Charset, StandardCharsets}

import com.garralin.atlas.common.io.StandardOutput

/**
 * cpg文件写入
 */
object CpgWriter {
  def write(standardOutput: StandardOutput, charset: Charset): Unit = {
    standardOutput.write(charset.name().getBytes(StandardCharsets.ISO_8859_1))
    standardOutput.flush()
  }
}
