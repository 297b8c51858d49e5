/*
 * A dataset held by a framework: an index, a schema and the data itself in partitions.
 * partition and repartitionTo leave their result in temporary data, read through getTempData and
 * dropped with clearTempData; each returns one parameter map per resulting partition.
 */
package com.garralin.atlas.data.common.dataset

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.index.common.AtlasIndex

/**
 * 数据集
 *
 * @tparam Q 索引查询条件
 * @tparam R 索引值
 * @tparam T 数据要素
 */
trait AtlasDataSet[Q, R, T] extends Serializable {

  def getAtlasIndex: AtlasIndex[Q, R]

  def setAtlasIndex(atlasIndex: AtlasIndex[Q, R]): Unit

  def getAtlasSchema: AtlasSchema

  def setAtlasSchema(atlasSchema: AtlasSchema): Unit

  def getAtlasData: Any

  def getPartitionNum: Int

  /**
   * 按参数分区，结果保存在临时数据中
   */
  def partition(params: Map[String, String], defaultPartitionNum: Int): Seq[Map[String, String]]

  def repartitionTo(partitionNum: Int): Seq[Map[String, String]]

  def getTempData: Any

  def clearTempData(): Unit

  def getDataName: AtlasDataName

  def setDataName(dataName: AtlasDataName): Unit
}
