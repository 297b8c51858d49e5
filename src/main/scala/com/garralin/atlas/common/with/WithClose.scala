/*
 * Lends one AutoCloseable to a caller function, as in WithClose(res) { r => ... }, and closes it
 * in finally whether the function returns or throws.
 */
package com.garralin.atlas.common.`with`

import com.garralin.atlas.common.error.{GSparkException, UnCatchException}
import com.garralin.atlas.common.log.LazyLogging
import org.apache.commons.lang3.exception.ExceptionUtils

/**
 * @note 通用资源释放方法
 */
class WithClose[C <: AutoCloseable](closeable: C) extends LazyLogging {
  def apply[T](fn: C => T): T = {
    try {
      fn(closeable)
    } catch {
      case e: GSparkException =>
        logger.error(ExceptionUtils.getRootCauseMessage(e))
        throw e
      case e: Throwable =>
        logger.error(ExceptionUtils.getRootCauseMessage(e))
        // Other throwables are rethrown as UnCatchException built from their root cause, so the
        // outer wrapper exceptions are not kept.
        throw UnCatchException("未捕获异常:", ExceptionUtils.getRootCause(e), level = 4)
    } finally {
      closeable.close()
    }
  }
}

object WithClose {
  def apply[C <: AutoCloseable](closeable: C) = new WithClose(closeable)
}
