/*
 * A dataset of vector features. The companion holds the keys that choose how a dataset is split
 * before writing (by attribute groups, by fixed-size chunks, or both) and the keys of the maps
 * each partition call returns; its implicit class reads them from a parameter map.
 */
package com.garralin.atlas.dataset.vector.common

import com.garralin.atlas.data.common.dataset.AtlasDataSet

/**
 * 矢量数据集
 */
trait AtlasVectorDataSet[Q, R, T] extends AtlasDataSet[Q, R, T]

object AtlasVectorDataSet {
  //分区方式
  val DATASET_PARTITION_MODE = "atlas.dataset.partition.mode"
  //按照字段分区
  val PARTITION_MODE_ATTRIBUTE = "attribute"
  //按照数量分区
  val PARTITION_MODE_NUMBER = "number"
  //按照字段分区后再按数量分区
  val PARTITION_MODE_ATTRIBUTE_NUMBER = "attribute_number"
  //字段值为空时的默认名称
  val PARTITION_MODE_ATTRIBUTE_UNIDENTIFIED = "unidentified"

  //按照字段分区的字段，多个字段用逗号分隔
  val DATASET_PARTITION_FIELD_PARAM = "atlas.dataset.partition.field"
  //按照数量分区的数量
  val DATASET_PARTITION_NUMBER_PARAM = "atlas.dataset.partition.number"
  //字段值为空时使用的名称
  val DATASET_PARTITION_FIELD_UNIDENTIFIED = "atlas.dataset.partition.field.unidentified"

  //分区结果：分区编号、分区字段值(json数组)、同一字段值下的分区序号
  val DATASET_PARTITION_ID = "atlas.dataset.partition.id"
  val DATASET_PARTITION_KEY = "atlas.dataset.partition.key"
  val DATASET_PARTITION_KEY_INDEX = "atlas.dataset.partition.key.index"

  implicit class RichAtlasVectorDataSetParams(params: Map[String, String]) {
    def getPartitionMode: Option[String] = params.get(DATASET_PARTITION_MODE)

    def getPartitionFieldParam: Option[String] = params.get(DATASET_PARTITION_FIELD_PARAM)

    def getPartitionNumberParam: Option[Int] = params.get(DATASET_PARTITION_NUMBER_PARAM).map(_.trim.toInt)

    def getPartitionId: Option[String] = params.get(DATASET_PARTITION_ID)
  }
}
