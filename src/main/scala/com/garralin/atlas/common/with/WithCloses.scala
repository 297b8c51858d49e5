/*
 * Works like WithClose but for a sequence: the function receives the whole Seq, and afterwards
 * every element is closed in order.
 */
package com.garralin.atlas.common.`with`

import com.garralin.atlas.common.error.{GSparkException, UnCatchException}
import com.garralin.atlas.common.log.LazyLogging
import org.apache.commons.lang3.exception.ExceptionUtils

import scala.util.Try

class WithCloses[C <: AutoCloseable](closeables: Seq[C]) extends LazyLogging{
  def apply[T](fn: Seq[C] => T): T = {
    try {
      fn(closeables)
    } catch {
      case e: GSparkException =>
        logger.error(ExceptionUtils.getRootCauseMessage(e))
        throw e
      case e: Throwable =>
        logger.error(ExceptionUtils.getRootCauseMessage(e))
        throw UnCatchException("未捕获异常:", ExceptionUtils.getRootCause(e), level = 4)
    } finally {
      closeables.foreach(closeable => {
        // Each close runs inside Try and null entries are skipped, so one failing resource does
        // not stop the rest from closing; errors from close are discarded.
        Try{
          if(null != closeable)
            closeable.close()
        }
      })
    }
  }
}

object WithCloses {
  def apply[C <: AutoCloseable](closeable: Seq[C]) = new WithCloses(closeable)
}
