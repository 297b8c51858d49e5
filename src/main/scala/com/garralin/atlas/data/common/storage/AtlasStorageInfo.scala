/*
 * One storage behind a data store: it accepts the connection parameters in _canProcess, connects,
 * creates, reads, checks and deletes schemas, and hands out the read and write DAOs. apply picks
 * the implementation registered through ServiceLoader whose format matches the store and whose
 * _canProcess accepts the parameters; that instance keeps what _canProcess stored.
 */
package com.garralin.atlas.data.common.storage

import java.util.ServiceLoader

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.index.common.AtlasIndex

import scala.collection.JavaConverters._

/**
 * 数据存储信息
 */
trait AtlasStorageInfo extends LazyLogging {

  def connection(): Boolean

  def createSchema(schema: AtlasSchema, storageName: AtlasDataName, params: Map[String, String]): Unit

  def getSchema(storageName: AtlasDataName, dataName: AtlasDataName, params: Map[String, String]): AtlasSchema

  def existSchema(storageName: AtlasDataName): Boolean

  def deleteSchema(storageName: AtlasDataName): Boolean

  def getAllDataSetNames(storageNameSpace: String): Array[String]

  def update[Q, R](storageName: AtlasDataName, atlasIndex: AtlasIndex[Q, R]): Unit

  def getAtlasDataSetReadDao(schema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao

  def getAtlasDataSetWriteDao(storageName: AtlasDataName, atlasSchema: AtlasSchema, createSchema: AtlasSchema): AtlasDataModelWDao

  def close(): Unit

  /**
   * 判断是否可以处理当前连接参数，可以处理时保存参数
   */
  def _canProcess(params: Map[String, String]): Boolean

  def getDataStoreFormat(): String

  /**
   * 数据存取专有参数信息
   */
  def getStorageParams(): Map[String, String]

  /**
   * 构建数据访问工厂的参数
   */
  def getDaoFactoryParams(): Map[String, String]
}

object AtlasStorageInfo {
  //存储类型（如fs、hdfs、blob、clob）
  val STORAGE_FORMAT = "atlas.storage.format"
  //存储路径或内容
  val STORAGE_PATH = "atlas.storage.path"
  //存储配置目录
  val STORAGE_CONF_DIR = "atlas.storage.conf.dir"
  //是否追加写入
  val STORAGE_IS_APPEND = "atlas.storage.is.append"
  //目标存在时是否强制覆盖
  val STORAGE_WRITE_FORCE = "atlas.storage.write.force"
  //是否查询数据范围
  val STORAGE_BOUNDARY = "atlas.storage.boundary"
  //是否自动生成主键
  val STORAGE_IS_AUTO_PK = "atlas.storage.is.auto.pk"
  //主键名称
  val STORAGE_PK_NAME = "atlas.storage.pk.name"

  def apply(dataStoreFormat: String, params: Map[String, String]): AtlasStorageInfo = {
    //存储实现类必须放在resource下的META-INF/services中才可以通过此方式加载到
    val storageInfos = ServiceLoader.load(classOf[AtlasStorageInfo])
    storageInfos.iterator().asScala
      .find(x => dataStoreFormat.equalsIgnoreCase(x.getDataStoreFormat()) && x._canProcess(params))
      .getOrElse(throw NotFoundException(s"无法获取到${dataStoreFormat}格式的数据存储!"))
  }
}
