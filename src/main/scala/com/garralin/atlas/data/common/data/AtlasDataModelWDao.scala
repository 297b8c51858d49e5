/*
 * Write side of a data model. The DAO holds the target name and schemas as mutable fields and
 * writes features either by appending or by recreating the storage. It can split a dataset into
 * per-partition connection parameters, and afterWrite receives the result metadata once writing is
 * done.
 */
package com.garralin.atlas.data.common.data

import com.garralin.atlas.data.common.dataset.{AtlasDataSet, AtlasResultMetadata}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.index.common.AtlasIndex

/**
 * @note 提供数据文件写入的接口
 */
trait AtlasDataModelWDao extends AtlasDataModelDao {
  var storageDataName: AtlasDataName
  var storageSchema: AtlasSchema
  var createSchema: AtlasSchema

  /**
   * 追加写
   * @tparam T 由空间类型+属性组成的要素类型
   * @return 写入结果信息
   */
  def writeAppend[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata

  /**
   * 更新索引（对于分区存储，如遇分区名变更，需要用到）
   */
  def updateIndex[Q, R](atlasIndex: AtlasIndex[Q, R]): Unit

  /**
   * 创建存储（先删除同名存储，再创建）
   */
  def writeCreate[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata

  /**
   * 生成分区信息
   * @param partitionParam : 分区参数信息
   * @return 分区存储dao的连接参数信息
   */
  def partition[Q, R, T](dataSet: AtlasDataSet[Q, R, T], partitionParam: Map[String, String]): Seq[Map[String, String]]

  def afterWrite[Q, R, T](dataSet: AtlasDataSet[Q, R, T], atlasResultMetadata: AtlasResultMetadata): Unit
}

/**
 * Parameter keys that control how storage names are built from a rule, placeholder, delimiter,
 * prefix and suffix, and the size of each commit.
 */
object AtlasDataModelWDao {
  val STORAGE_NAME_RULE = "atlas.data.write.name.rule"
  val STORAGE_NAME_RULE_PLACEHOLDERS = "$"
  val STORAGE_NAME_DELIMITER = "atlas.data.write.attribute.delimiter"
  val STORAGE_ATTRIBUTE_JOIN = "atlas.data.write.attribute.join"
  val STORAGE_NAME_PREFIX = "atlas.data.write.name.prefix"
  val STORAGE_NAME_SUFFIX = "atlas.data.write.name.suffix"
  val STORAGE_COMMIT_LIMIT = "atlas.data.write.commit.limit"

  /**
   * Default value paired with the STORAGE_COMMIT_LIMIT key.
   */
  val DEFAULT_COMMIT_LIMIT = 500
}
