/*
 * Additions to Scala's mutable maps.
 */
package com.garralin.atlas.common.utils

import scala.collection.mutable

/**
 * @note Map工具类
 */
object MapUtils {

  implicit class RichMutableMap[K, V](map: mutable.Map[K, V]) {
    /**
     * Returns the value under key, first storing create(key) there when the key is absent.
     */
    def computeIfAbsent(key: K, create: K => V): Option[V] = {
      Some(map.getOrElseUpdate(key, create(key)))
    }
  }
}
