/*
 * Null-safe emptiness tests for Scala collections and arrays, and set-like helpers on sequences
 * that answer None when nothing is found.
 */
package com.garralin.atlas.common.utils

/**
 * @note 集合工具类
 */
object CollectionUtils {

  def isEmpty(collection: Traversable[_]): Boolean = collection == null || collection.isEmpty

  def isEmpty(array: Array[_]): Boolean = array == null || array.isEmpty

  def nonEmpty(collection: Traversable[_]): Boolean = !isEmpty(collection)

  def nonEmpty(array: Array[_]): Boolean = !isEmpty(array)

  /**
   * Keeps the first element of each key, in input order.
   */
  def distinct[T, K](seq: Seq[T], key: T => K): Seq[T] = {
    val keys = scala.collection.mutable.HashSet[K]()
    seq.filter(element => keys.add(key(element)))
  }

  /**
   * The elements of seq that base does not contain, or None when there are none.
   */
  def diff[T](base: Seq[T], seq: Seq[T]): Option[Seq[T]] = {
    val result = seq.filterNot(base.contains)
    if (result.nonEmpty) Some(result) else None
  }

  /**
   * The elements of a that b also contains, in a's order, or None when there are none.
   */
  def intersect[T](a: Seq[T], b: Seq[T]): Option[Seq[T]] = {
    val result = a.filter(b.contains).distinct
    if (result.nonEmpty) Some(result) else None
  }
}
