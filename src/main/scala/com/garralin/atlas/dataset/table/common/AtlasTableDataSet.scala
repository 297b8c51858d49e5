/*
 * Base for attribute-table datasets. It holds the dataset's AtlasIndex in a mutable field that
 * implementers must define and exposes it through a setter and getter. Setting the schema,
 * partitioning, repartitioning and temp-data access all throw NotImplementedException unless a
 * subclass overrides them.
 */
package com.garralin.atlas.dataset.table.common

import com.garralin.atlas.common.error.NotImplementedException
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.dataset.AtlasDataSet
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.index.common.AtlasIndex

/**
 *
 * @Description: 属性表数据集
 *
 */
trait AtlasTableDataSet[Q, R, T] extends AtlasDataSet[Q, R, T] with LazyLogging {

  /**
   * Abstract var: each implementer supplies its own storage and initial value. getAtlasIndex
   * returns whatever was last set, with no null check.
   */
  protected var atlasIndex: AtlasIndex[Q, R]

  /**
   * 设置数据集的索引信息
   *
   * @param atlasIndex
   */
  override def setAtlasIndex(atlasIndex: AtlasIndex[Q, R]): Unit = {
    this.atlasIndex = atlasIndex
  }

  /**
   * 获取数据集的索引信息
   *
   * @return
   */
  override def getAtlasIndex: AtlasIndex[Q, R] = this.atlasIndex

  /**
   * 设置数据描述信息
   *
   * @param atlasSchema
   */
  override def setAtlasSchema(atlasSchema: AtlasSchema): Unit = {
    throw NotImplementedException("未实现设置数据描述信息方法!")
  }

  /**
   * 对当前数据按照参数指定的方式进行分区
   *
   * @param params
   * @param defaultPartitionNum
   * @return 返回分区列表
   */
  override def partition(params: Map[String, String], defaultPartitionNum: Int): Seq[Map[String, String]] = {
    // Neither params nor defaultPartitionNum is read, and every call fails at run time.
    throw NotImplementedException("未实现数据分区方法!")
  }

  /**
   * 清除临时数据
   */
  override def clearTempData(): Unit = {
    throw NotImplementedException("未实现清除临时数据方法!")
  }

  /**
   * 获取临时数据
   *
   * @return
   */
  override def getTempData: Any = {
    throw NotImplementedException("未实现获取临时数据方法!")
  }

  /**
   * 重分区当前数据集为指定的分区数据,请尽量在原对象上进行操作
   *
   * @param partitionNum
   */
  override def repartitionTo(partitionNum: Int): Seq[Map[String, String]] = {
    throw NotImplementedException("未实现重分区方法!")
  }
}
