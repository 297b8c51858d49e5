/*
 * Splits a file-system data URI into the data name and the storage root that holds it. apply
 * picks the implementation registered through ServiceLoader whose canProcess accepts the storage
 * format (fs, hdfs).
 */
package com.garralin.atlas.data.storage.filesystem.params

import java.util.ServiceLoader

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.data.common.data.AtlasDataName

import scala.collection.JavaConverters._

/**
 * 文件系统数据uri解析
 */
trait UrlParams {
  /**
   * @return 数据名称、数据根目录
   */
  def extractUrlParams(uri: String): (AtlasDataName, String)

  def canProcess(format: String): Boolean
}

object UrlParams {
  def apply(format: String): UrlParams = {
    val uriParams = ServiceLoader.load(classOf[UrlParams])
    uriParams.iterator().asScala.find(_.canProcess(format))
      .getOrElse(throw NotFoundException(s"不支持当前的存储类型:${format}"))
  }
}
