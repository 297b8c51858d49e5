/*
 * Looks up a registered GDAL vector driver by its short name, such as "OpenFileGDB".
 */
package com.garralin.atlas.data.vector.gdal.common

import com.garralin.atlas.common.error.NotFoundException
import org.gdal.ogr.{Driver, ogr}

object GDAL_Driver_Helper {
  /**
   * 获取矢量驱动，驱动不存在时抛出异常
   * @param driverName 驱动名称
   */
  def GetOgrDriverByName(driverName: String): Driver = {
    GDAL_Register.registerVectorAllIfNot()
    val driver = ogr.GetDriverByName(driverName)
    if (driver == null) {
      throw NotFoundException(s"GDAL无法获取驱动:$driverName")
    }
    driver
  }
}
