/*
 * Builds field names: a name joined with an optional suffix by an underscore.
 */
package com.garralin.atlas.common.utils

/**
 * @note 名称工具类
 */
object NameUtils {
  def combineFieldName(name: String, suffixOpt: Option[String]): String = {
    suffixOpt.map(suffix => s"${name}_$suffix").getOrElse(name)
  }
}
