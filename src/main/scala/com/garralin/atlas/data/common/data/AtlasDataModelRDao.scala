/*
 * Read side of a data model: query returns the features that match an index condition, partition
 * splits an index into per-partition parameter maps, and afterRead is the hook called once reading
 * ends.
 */
package com.garralin.atlas.data.common.data

import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.index.common.AtlasIndex

/**
 * @note 提供数据文件读取的接口
 */
trait AtlasDataModelRDao extends AtlasDataModelDao {
  var aSchema: AtlasSchema

  /**
   * 查询接口
   * @param atlasIndex : 索引条件
   * @param queryParams : 查询参数
   * @tparam T Atlas属性+空间数据Feature类
   * @return T Feature
   */
  def query[Q, R, T](atlasIndex: AtlasIndex[Q, R], queryParams: Map[String, String]): Iterator[T]

  /**
   * 分区索引
   * @param atlasIndex : 索引条件
   * @param params : 必须传入targetCount参数，指定分多少个区
   */
  def partition[Q, R](atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Array[Map[String, String]]

  def afterRead(): Unit
}
