/*
 * Copies settings from a raw parameter map into a result map under a possibly different key,
 * trimming values and skipping blanks. The helpers differ in their fallback source (system
 * property or default value), in whether absence throws, and in lower-casing.
 */
package com.garralin.atlas.common.params

import com.garralin.atlas.common.config.AtlasSystemProperties
import com.garralin.atlas.common.config.AtlasSystemProperties.SystemProperty
import com.garralin.atlas.common.error.NotFoundException
import org.apache.commons.lang3.StringUtils

import scala.collection.mutable

/**
  * 执行参数
  */
trait AtlasParams {

}

object AtlasParams {
  /**
    * 参数值获取，优先使用传入参数(params)，为空使用系统设置(SystemProperty)
    *
    * @param rawParams
    * @param rawKey
    * @param result
    * @param key
    */
  def putOrConfigValue(rawParams: Map[String, String], rawKey: String, result: mutable.Map[String, String], key: String): Unit = {
    // The system property is read only when rawKey is absent. A present but blank raw value is not
    // replaced by it, and nothing is stored.
    val v = rawParams.getOrElse(rawKey, AtlasSystemProperties.getProperty(rawKey))
    if (!StringUtils.isBlank(v)) {
      result.put(key, v.trim)
    }
  }

  /**
    * 参数值获取，三级参数获取，参数列表(params)，系统设置(SystemProperty)，默认值
    *
    * @param rawParams
    * @param rawKey
    * @param result
    * @param key
    * @param defaultValue
    */
  def putOrConfigDefaultValue(rawParams: Map[String, String], rawKey: String, result: mutable.Map[String, String], key: String, defaultValue: String): Unit = {
    // The order is raw map, then system property, then defaultValue; a blank default leaves result
    // untouched.
    val v = rawParams.getOrElse(rawKey, SystemProperty(rawKey).option.getOrElse(defaultValue))
    if (!StringUtils.isBlank(v)) {
      result.put(key, v.trim)
    }
  }

  /**
    * 必须存在的参数
    *
    * @param rawParams
    * @param rawKey
    * @param result
    * @param key
    */
  def putNotNullValue(rawParams: Map[String, String], rawKey: String, result: mutable.Map[String, String], key: String): Unit = {
    // A missing key and a blank value each raise NotFoundException, with different messages.
    val v = rawParams.getOrElse(rawKey, throw new NotFoundException(s"参数项: $rawKey 不存在!"))
    if (StringUtils.isBlank(v)) {
      throw new NotFoundException(s"参数值: $rawKey 不能为空!")
    } else {
      result.put(key, v.trim)
    }
  }

  /**
    * 当参数值存在时，保存
    *
    * @param rawParams
    * @param rawKey
    * @param result
    * @param key
    */
  def putIfExist(rawParams: Map[String, String], rawKey: String, result: mutable.Map[String, String], key: String): Unit = {
    // An absent or blank value leaves any earlier entry under key in result unchanged.
    rawParams.get(rawKey).foreach(value => {
      if (StringUtils.isNotBlank(value)) {
        result.put(key, value.trim)
      }
    })
  }

  /**
    * 当参数值存在时，转小写后保存
    *
    * @param rawParams
    * @param rawKey
    * @param result
    * @param key
    */
  def putIfExistToLower(rawParams: Map[String, String], rawKey: String, result: mutable.Map[String, String], key: String): Unit = {
    rawParams.get(rawKey).foreach(value => {
      if (StringUtils.isNotBlank(value)) {
        result.put(key, value.trim.toLowerCase)
      }
    })
  }
}
