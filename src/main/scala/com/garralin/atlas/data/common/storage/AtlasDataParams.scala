/*
 * Splits a caller's parameter map into the part each stage of a load or save needs: the data URL
 * into a storage name and storage keys, then connecting, reading the schema, reading, creating the
 * schema and writing. apply picks the implementation registered through ServiceLoader whose
 * canProcess accepts the data store format.
 */
package com.garralin.atlas.data.common.storage

import java.util.ServiceLoader

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.data.common.data.AtlasDataName

import scala.collection.JavaConverters._

/**
 * 数据参数抽取器
 */
trait AtlasDataParams {

  /**
   * 把数据url参数转换为存储名称和参数
   */
  def extractUrlParams(params: Map[String, String]): (AtlasDataName, Map[String, String])

  def extractConnectParams(params: Map[String, String]): Map[String, String]

  def extractGetSchemaParams(params: Map[String, String]): Map[String, String]

  def extractReadParams(params: Map[String, String]): Map[String, String]

  def extractCreateSchemaParams(params: Map[String, String]): Map[String, String]

  def extractWriteParams(params: Map[String, String]): Map[String, String]

  def isAppend(params: Map[String, String]): Boolean

  def canProcess(dataStoreFormat: Map[String, String]): Boolean
}

object AtlasDataParams {
  //数据访问路径
  val DATA_URL = "atlas.data.url"
  //数据通配符，表示全部数据
  val DATA_PATTERN = "*"
  //读取分区方式及参数
  val ATLAS_PARTITION_MODE = "atlas.data.partition.mode"
  val ATLAS_PARTITION_PARAMS = "atlas.data.partition.params"
  val ATLAS_PARTITION_COLUMN = "atlas.data.partition.column"

  def apply(dataStoreFormat: Map[String, String]): AtlasDataParams = {
    //参数抽取类必须放在resource下的META-INF/services中才可以通过此方式加载到
    val dataParams = ServiceLoader.load(classOf[AtlasDataParams])
    dataParams.iterator().asScala.find(_.canProcess(dataStoreFormat))
      .getOrElse(throw NotFoundException(s"无法获取数据参数抽取类:${dataStoreFormat}"))
  }

  implicit class RichDataParams(params: Map[String, String]) {
    def getDataUrl(): String = {
      params.getOrElse(DATA_URL, throw NotFoundException(s"参数中未发现数据路径:${DATA_URL}"))
    }
  }
}
