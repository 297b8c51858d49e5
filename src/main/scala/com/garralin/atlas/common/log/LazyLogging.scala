/*
 * Gives mixers an SLF4J logger per runtime class, built on first use and not serialized.
 */
package com.garralin.atlas.common.log

import org.slf4j.{Logger, LoggerFactory}

/**
 *
 * <p>
 * 附加Logger特质
 */
trait LazyLogging {
  @transient
  protected lazy val logger: Logger = LoggerFactory.getLogger(this.getClass.getName)
}
