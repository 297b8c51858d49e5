/*
 * Holds one instance per thread of an object that is not thread safe, such as a WKT or WKB
 * reader, created on the first request in each thread.
 */
package com.garralin.atlas.common.cache

/**
 * @note 线程对象
 */
class AtlasThreadSafeObj[T] {
  private val threadObj = new ThreadLocal[T]()

  def getOrElseUpdate(create: => T): T = {
    var obj = threadObj.get()
    if (obj == null) {
      obj = create
      threadObj.set(obj)
    }
    obj
  }
}
