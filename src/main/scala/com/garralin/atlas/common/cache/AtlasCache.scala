/*
 * A map shared by all threads that computes a missing value from its key on first request and
 * keeps it. Callers may also test for a key and put a value themselves.
 */
package com.garralin.atlas.common.cache

import java.util.concurrent.ConcurrentHashMap

/**
 * @note 共享缓存
 */
class AtlasCache[K, V] extends Serializable {
  private val cache = new ConcurrentHashMap[K, V]()

  /**
   * create may answer a primitive where V is a reference type (it is stored boxed). Two threads
   * missing the same key may both compute it; the first value stored is kept.
   */
  def apply(key: K, create: K => Any): V = {
    val value = cache.get(key)
    if (value != null) {
      value
    } else {
      val newValue = create(key).asInstanceOf[V]
      val oldValue = cache.putIfAbsent(key, newValue)
      if (oldValue != null) oldValue else newValue
    }
  }

  def exist(key: K): Boolean = cache.containsKey(key)

  def put(key: K, value: V): Unit = cache.put(key, value)
}

object AtlasCache {
  def apply[K, V](): AtlasCache[K, V] = new AtlasCache[K, V]()
}
