/*
 * Inflates gzip-compressed bytes.
 */
package com.garralin.atlas.common.utils

import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream

import org.apache.commons.io.IOUtils

/**
 * @note GZip工具类
 */
object GZipUtils {
  /**
   * Input lacking a gzip header throws ZipException from the constructor, before try.
   */
  def unzip(bytes: Array[Byte]): Array[Byte] = {
    val input = new GZIPInputStream(new ByteArrayInputStream(bytes))
    try {
      IOUtils.toByteArray(input)
    } finally {
      // Runs even if reading fails, releasing the inflater.
      input.close()
    }
  }
}
