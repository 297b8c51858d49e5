/*
 * Registers GDAL's vector drivers once per process; every GDAL path calls it before asking for a
 * driver.
 */
package com.garralin.atlas.data.vector.gdal.common

import org.gdal.ogr.ogr

object GDAL_Register {
  @volatile private var isRegistered = false

  /**
   * 注册所有矢量驱动（仅注册一次）
   */
  def registerVectorAllIfNot(): Unit = {
    if (!isRegistered) {
      synchronized {
        if (!isRegistered) {
          ogr.RegisterAll()
          isRegistered = true
        }
      }
    }
  }
}
