/*
 * The project's own exceptions. GSparkException is the base the callers catch and rethrow
 * unchanged; every other failure is wrapped in UnCatchException. level is the depth of the
 * frame that raised the error, as the callers pass it.
 */
package com.garralin.atlas.common.error

/**
 * @note 异常基类
 */
class GSparkException(msg: String = null, cause: Throwable = null, val level: Int = 3)
  extends RuntimeException(msg, cause)

/**
 * Every subclass below has the same shape: level overrides the base val and is also passed up, so
 * both read the same number. Leaving out all three arguments gives a null message, no cause and
 * level 3.
 */
case class CancelOpException(msg: String = null, cause: Throwable = null, override val level: Int = 3)
  extends GSparkException(msg, cause, level)

/**
 * As a case class it gets structural equality, because Throwable does not override equals. Two
 * instances with the same msg, cause and level compare equal and hash alike.
 */
case class DuplicateException(msg: String = null, cause: Throwable = null, override val level: Int = 3)
  extends GSparkException(msg, cause, level)

case class ExistException(msg: String = null, cause: Throwable = null, override val level: Int = 3)
  extends GSparkException(msg, cause, level)

/**
 * Thrown by the stream readers when fewer bytes remain than getByteBuffer asked for.
 */
case class IoException(msg: String = null, cause: Throwable = null, override val level: Int = 3)
  extends GSparkException(msg, cause, level)

case class NoExpectException(msg: String = null, cause: Throwable = null, override val level: Int = 3)
  extends GSparkException(msg, cause, level)

case class NotEqualException(msg: String = null, cause: Throwable = null, override val level: Int = 3)
  extends GSparkException(msg, cause, level)

/**
 * Thrown when a ServiceLoader lookup finds no matching storage or parameter extractor, or when the
 * parameters lack the data URL.
 */
case class NotFoundException(msg: String = null, cause: Throwable = null, override val level: Int = 3)
  extends GSparkException(msg, cause, level)

case class NotImplementedException(msg: String = null, cause: Throwable = null, override val level: Int = 3)
  extends GSparkException(msg, cause, level)

case class NotMatchException(msg: String = null, cause: Throwable = null, override val level: Int = 3)
  extends GSparkException(msg, cause, level)

/**
 * Thrown by NumberUtils.getPlus for a binding class it cannot add.
 */
case class NotSupportException(msg: String = null, cause: Throwable = null, override val level: Int = 3)
  extends GSparkException(msg, cause, level)

case class NullException(msg: String = null, cause: Throwable = null, override val level: Int = 3)
  extends GSparkException(msg, cause, level)

case class ParamException(msg: String = null, cause: Throwable = null, override val level: Int = 3)
  extends GSparkException(msg, cause, level)

/**
 * cause goes to RuntimeException, so getCause returns the wrapped failure.
 */
case class UnCatchException(msg: String = null, cause: Throwable = null, override val level: Int = 3)
  extends GSparkException(msg, cause, level)

case class VerificationException(msg: String = null, cause: Throwable = null, override val level: Int = 3)
  extends GSparkException(msg, cause, level)
