/*
 * Looks up runtime facts in a shared AtlasCache under fixed keys, passing a function that computes
 * each one: half the processor count, or whether the OS is Windows.
 */
package com.garralin.atlas.common.utils

import com.garralin.atlas.common.cache.AtlasCache

object RuntimeUtils {
  private val PHYSICS_CORES = "runtime.physics.cores"
  private val IS_WINDOWS="is.windows"
  private var runtimeCache = AtlasCache[String, AnyRef]()

  def getPhysicsCores:Int={
    runtimeCache.apply(PHYSICS_CORES,key=>{
        // Example: 8 processors give 4, and 1 gives 1 rather than 0.
        Math.max(Runtime.getRuntime.availableProcessors/2, 1)
    }).asInstanceOf[Integer]
  }

  def isWindows:Boolean={
    runtimeCache.apply(IS_WINDOWS,key=>{
      System.getProperties.getProperty("os.name").toUpperCase().indexOf("WINDOWS") !=(-1)
    }).asInstanceOf[Boolean]
  }
}
