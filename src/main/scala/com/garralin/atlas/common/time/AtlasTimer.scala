/*
 * Runs a block and logs how long it took under the given name.
 */
package com.garralin.atlas.common.time

import com.garralin.atlas.common.log.LazyLogging

/**
 * @note 计时工具
 */
object AtlasTimer extends LazyLogging {
  def costTime[T](name: String)(block: => T): T = {
    val start = System.nanoTime()
    val result = block
    logger.debug(s"$name: ${(System.nanoTime() - start) / 1000000}ms")
    result
  }
}
