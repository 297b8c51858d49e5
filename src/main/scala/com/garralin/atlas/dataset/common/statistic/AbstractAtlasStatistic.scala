/*
 * Keeps one Filter per statistic key. getOrUpdateStatistic stores the given filter only when the
 * key has none. getOrUpdateIfExactStatistic also replaces a stored filter when the implementer's
 * isExactStatistic accepts the new one, given the ceilIsExactStatistic flag for that key.
 */
package com.garralin.atlas.dataset.common.statistic

import com.garralin.atlas.data.common.dataset.AtlasStatistic
import org.opengis.filter.Filter

/**
 *
 * @Description: 数据集统计信息抽象实现类
 *
 */
trait AbstractAtlasStatistic extends AtlasStatistic {
  /**
   * 获取或者更新统计信息
   *
   * @param key
   * @param filter
   * @return
   */
  override def getOrUpdateStatistic(key: String, filter: Filter): Filter = {
    // getOrElse evaluates putStatistic only when getStatistic is empty, so an existing entry is
    // never overwritten here.
    getStatistic(key).getOrElse(putStatistic(key, filter))
  }

  /**
   * 获取或者更新精确统计信息
   *
   * @param key
   * @param filter
   * @return
   */
  override def getOrUpdateIfExactStatistic(key: String, filter: Filter): Filter = {
    var originFilterOption = getStatistic(key)
    if (originFilterOption.isEmpty) return putStatistic(key, filter)
    var ceilFlag = ceilIsExactStatistic(key)
    if (isExactStatistic(filter, originFilterOption.get, ceilFlag)) return putStatistic(key, filter)
    originFilterOption.get
  }

  def isExactStatistic(newFilter: Filter, originFilter: Filter, ceilFlag: Boolean): Boolean

  def ceilIsExactStatistic(key: String): Boolean
}
