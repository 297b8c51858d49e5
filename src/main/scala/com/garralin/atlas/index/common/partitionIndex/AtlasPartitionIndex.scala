/*
 * Declares the contract for an index held inside one partition, mapping keys of type Q to values
 * of type R. Entries go in through insert, and the batch form always goes through the single-entry
 * insert in sequence order. Values come back out by key query, either as an iterator or pushed
 * into a visitor, or all together through queryAll and visit. nonEmpty is derived from isEmpty,
 * and the trait is Serializable, so every implementation must be serializable as well.
 */
package com.garralin.atlas.index.common.partitionIndex

import com.garralin.atlas.index.common.{IndexKeyValueVisitor, IndexVisitor}

/**
 * 分区索引接口
 *
 * @tparam Q 索引Key对象类型
 * @tparam R 索引Value对象类型
 */
trait AtlasPartitionIndex[Q, R] extends Serializable {
  /**
   * 插入单个对象
   * note:线程不安全
   *
   * @param key 索引Key对象值
   * @param obj 索引Value对象值
   */
  def insert(key: Q, obj: R): Unit

  /**
   * 批量插入对象
   * note:线程不安全
   *
   * @param entries 索引对
   */
  def insert(entries: Seq[(Q, R)]): Unit = {
    // Each pair is handed to the abstract single-entry insert in sequence order, so
    // implementations only have to provide that method. An empty sequence inserts nothing.
    entries.indices.foreach(i => {
      val entry = entries(i)
      insert(entry._1, entry._2)
    })
  }

  def build(): Unit

  /**
   * 对索引进行查询，返回符合索引查询条件的数据集
   *
   * @param query 索引查询条件
   * @return
   */
  def query(query: Q): Iterator[R]

  /**
   * 对索引进行查询，将符合索引查询条件的数据交给遍历器处理
   *
   * @param query   索引查询条件
   * @param visitor 索引遍历器（一般做过滤）
   */
  def query(query: Q, visitor: IndexVisitor[R]): Unit

  /**
   * 查询并返回全部索引(key, value)
   *
   * @return
   */
  def queryAll(): Iterator[(Q, R)]

  /**
   * 访问遍历索引(key, value)
   *
   * @param visitor IndexKeyValueVisitor[Q, R]
   */
  def visit(visitor: IndexKeyValueVisitor[Q, R]): Unit

  /**
   * 判断当前分区是否不包含索引数据
   *
   * @return
   */
  def isEmpty: Boolean

  /**
   * 判断当前分区是否包含有索引数据
   *
   * @return
   */
  def nonEmpty: Boolean = !isEmpty
}
