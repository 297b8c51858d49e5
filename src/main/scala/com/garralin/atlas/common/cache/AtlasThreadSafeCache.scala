/*
 * A cache with one map per thread, for values that must not be shared between threads (such as
 * calculators holding state). A missing value is computed from its key on first request in that
 * thread.
 */
package com.garralin.atlas.common.cache

import scala.collection.mutable

/**
 * @note 线程缓存
 */
class AtlasThreadSafeCache[K, V] {
  private val threadCache = new ThreadLocal[mutable.HashMap[K, V]] {
    override def initialValue(): mutable.HashMap[K, V] = mutable.HashMap[K, V]()
  }

  def apply(key: K, create: K => V): V = threadCache.get().getOrElseUpdate(key, create(key))
}

object AtlasThreadSafeCache {
  def apply[K, V](): AtlasThreadSafeCache[K, V] = new AtlasThreadSafeCache[K, V]()
}
