/*
 * Reads the charset named in a shapefile's cpg file: a charset name such as UTF-8 or GBK, or a
 * bare code page number such as 936. A name the JVM does not know gives null, so the dbf header's
 * language driver id decides instead.
 */
package com.garralin.atlas.data.vector.shapefile.common.cpg

import java.nio.charset.{Charset, StandardCharsets}

import com.garralin.atlas.common.io.StandardInput
import com.garralin.atlas.common.log.LazyLogging

import scala.util.Try

/**
 * cpg文件读取
 */
object CpgReader extends LazyLogging {
  def read(standardInput: StandardInput): Charset = {
    val bytes = new Array[Byte](standardInput.getLength.toInt)
    if (bytes.nonEmpty) standardInput.read(bytes)
    val name = new String(bytes, StandardCharsets.ISO_8859_1).trim
    val charsetName = if (name.nonEmpty && name.forall(_.isDigit)) "CP" + name else name
    Try(Charset.forName(charsetName)).getOrElse({
      logger.warn(s"不支持cpg文件中的字符集:$name")
      null
    })
  }
}
