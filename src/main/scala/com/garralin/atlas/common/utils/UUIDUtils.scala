/*
 * Random identifiers for features and tasks.
 */
package com.garralin.atlas.common.utils

import java.util.UUID

/**
 * @note UUID工具类
 */
object UUIDUtils {
  def getUUID(): String = UUID.randomUUID().toString
}
