/*
 * Defines the factory that builds read and write DAOs for a data source, and chooses one at
 * runtime. getDao scans every factory registered with ServiceLoader and returns the first whose
 * globalCanProcess accepts the parameters. Callers then call createDMRDao or createDMWDao on that
 * factory.
 */
package com.garralin.atlas.data.common.data

import java.util

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.data.common.schema.AtlasSchema

import scala.collection.JavaConverters._

trait AtlasDataModelDaoFactory {
  /**
   * 获取读取DAO
   * @param atlasSchema : 读取的schema信息 （AtlasSchema）
   * @param params : 连接参数
   */
  def createDMRDao[F](atlasSchema: AtlasSchema, params: Map[String, String]) : AtlasDataModelRDao

  /**
   * 获取写入DAO
   * @param storageName : 库表名 （AtlasDataName）
   * @param atlasSchema : 写入的属性Schema信息 （不包含vector属性信息） （AtlasSchema）
   * @param createSchema : 创建的schema信息 （AtlasSchema）
   * @param params : 连接参数
   */
  def createDMWDao[F](storageName: AtlasDataName, atlasSchema: AtlasSchema, createSchema: AtlasSchema, params: Map[String, String]): AtlasDataModelWDao

  /**
   * 判断是否支持
   * @param params : 数据仓库连接参数
   */
  def globalCanProcess(params: Map[String, String]): Boolean
}

object AtlasDataModelDaoFactory{
  def getDao(params: Map[String, String]): AtlasDataModelDaoFactory = {
    //数据模型操作工厂类必须放在resource下的META-INF/services中才可以通过此方式加载到
    val factories: util.ServiceLoader[AtlasDataModelDaoFactory] = java.util.ServiceLoader.load(classOf[AtlasDataModelDaoFactory])

    // Factories are tried in ServiceLoader discovery order, so when several accept the same params
    // the first one found wins; each is instantiated only as the iterator reaches it.
    val factoryOpt = factories.iterator().asScala.find(_.globalCanProcess(params))
    //没有获取到AtlasDataDao的数据源直接抛异常
    factoryOpt.getOrElse({
      throw NotFoundException("无法通过spi获取数据操作工厂类!")
    })
  }
}
