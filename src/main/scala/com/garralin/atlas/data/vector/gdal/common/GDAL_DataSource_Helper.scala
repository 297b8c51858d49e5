/*
 * Opens, creates and syncs GDAL data sources. getDataSource opens for update and gives null when
 * GDAL cannot open the path, so callers decide what a missing source means.
 */
package com.garralin.atlas.data.vector.gdal.common

import com.garralin.atlas.common.error.{IoException, NotSupportException}
import org.gdal.gdal.gdal
import org.gdal.ogr.{DataSource, Driver, ogr}

object GDAL_DataSource_Helper {
  /**
   * 判断驱动是否支持创建数据源
   */
  def testCreateDataSource(driver: Driver): Unit = {
    if (!driver.TestCapability(ogr.ODrCCreateDataSource)) {
      throw NotSupportException(s"GDAL驱动 ${driver.GetName()} 不支持创建数据源!")
    }
  }

  /**
   * 以更新方式打开数据源，无法打开时返回null
   */
  def getDataSource(driver: Driver, path: String): DataSource = {
    driver.Open(path, 1)
  }

  /**
   * 创建数据源
   */
  def createDataSource(driver: Driver, path: String): DataSource = {
    val ds = driver.CreateDataSource(path)
    if (ds == null) {
      throw IoException(s"GDAL无法创建数据源:$path ${gdal.GetLastErrorMsg()}")
    }
    ds
  }

  /**
   * 将数据源中的图层及要素写入磁盘
   */
  def syncToDisk(ds: DataSource): Unit = {
    if (ds.SyncToDisk() != ogr.OGRERR_NONE) {
      throw IoException(s"GDAL写入数据源失败:${ds.GetName()} ${gdal.GetLastErrorMsg()}")
    }
  }
}
