/*
 * Statistics of a dataset kept as one filter per key: a count is a comparison on COUNT_KEY, a
 * range a spatial filter on the geometry field.
 */
package com.garralin.atlas.data.common.dataset

import org.opengis.filter.Filter

/**
 * 数据集统计信息
 */
trait AtlasStatistic extends Serializable {

  def getStatistic(key: String): Option[Filter]

  def putStatistic(key: String, filter: Filter): Filter

  def getOrUpdateStatistic(key: String, filter: Filter): Filter

  def getOrUpdateIfExactStatistic(key: String, filter: Filter): Filter
}

object AtlasStatistic {
  //统计键：数量
  val COUNT: String = "atlas.statistic.count"
  //数量过滤器的属性名称
  val COUNT_KEY: String = "atlas_count"
}
