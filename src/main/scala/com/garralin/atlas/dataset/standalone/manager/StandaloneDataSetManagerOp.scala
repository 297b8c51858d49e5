/*
 * Declares per-dataset operations for the standalone framework, plus a lookup that picks an
 * implementation at run time. apply loads every registered StandaloneDataSetManagerOp through
 * Java's ServiceLoader and returns the first one whose canProcess accepts the dataset.
 */
package com.garralin.atlas.dataset.standalone.manager

import java.util.ServiceLoader
import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.data.common.dataset.AtlasDataSet
import com.garralin.atlas.dataset.common.manager.FieldInfo
import scala.collection.JavaConverters._

/**
 *
 * @Description: standalone管理类的操作类
 *
 */
trait StandaloneDataSetManagerOp {
  /**
   * 获取默认的矢量几何列
   *
   * @param atlasDataSet
   * @return
   */
  def getDefaultVectorGeomField(atlasDataSet: AtlasDataSet[_, _, _]): String

  /**
   * 获取矢量空间坐标系
   *
   * @param atlasDataSet
   * @return
   */
  def getVectorCrsString(atlasDataSet: AtlasDataSet[_, _, _]): String

  /**
   * 获取矢量字段列表
   *
   * @param atlasDataSet
   * @return
   */
  def getDataFields(atlasDataSet: AtlasDataSet[_, _, _]): Array[FieldInfo]

  /**
   * 是否支持当前数据集
   *
   * @param atlasDataSet
   * @tparam Q
   * @tparam R
   * @tparam T
   * @return
   */
  def canProcess[Q, R, T](atlasDataSet: AtlasDataSet[Q, R, T]): Boolean
}

object StandaloneDataSetManagerOp {

  def apply[Q, R, T](atlasDataSet: AtlasDataSet[Q, R, T]): StandaloneDataSetManagerOp = {
    val factories = ServiceLoader.load(classOf[StandaloneDataSetManagerOp])
    // find stops at the first match, so when several providers accept a dataset, the order the
    // ServiceLoader iterator yields them decides which one wins. A new ServiceLoader is built on
    // every call.
    val factoryOpt = factories.iterator().asScala.find(_.canProcess(atlasDataSet))
    factoryOpt.getOrElse(throw NotFoundException(s"无法获取当前数据集${atlasDataSet.getClass.getSimpleName}对应的操作类!"))
  }
}
