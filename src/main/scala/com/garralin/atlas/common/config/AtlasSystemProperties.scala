/*
 * Reads settings by name. A JVM system property wins over ConfigLoader.Config (the bundled
 * template, overridden by the file named in atlas.config.file), unless the config marks the entry
 * final. SystemProperty wraps one name with an optional default and typed views of its value.
 */
package com.garralin.atlas.common.config

/**
 * @note 系统配置
 */
object AtlasSystemProperties {
  /**
   * Name of the computing framework setting, and its value for in-process work.
   */
  val ATLAS_FRAMEWORK = "atlas.framework"
  val STANDALONE_FRAMEWORK = "standalone"

  /**
   * The value of property, or null when neither a system property nor the config holds it.
   */
  def getProperty(property: String): String = {
    ConfigLoader.Config.get(property) match {
      case Some((value, true)) => value
      case Some((value, false)) => Option(System.getProperty(property)).getOrElse(value)
      case None => System.getProperty(property)
    }
  }

  def getFramework: String = getProperty(ATLAS_FRAMEWORK)

  /**
   * @note 配置项
   */
  case class SystemProperty(property: String, default: String = null) {
    def get: String = Option(getProperty(property)).getOrElse(default)

    def option: Option[String] = Option(get)

    def toBoolean: Option[Boolean] = option.map(_.trim.toBoolean)

    def toInt: Option[Int] = option.map(_.trim.toInt)
  }
}
