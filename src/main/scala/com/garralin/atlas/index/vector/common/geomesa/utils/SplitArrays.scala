/*
 * Builds single-byte prefixes 0 until numSplits for shard strategies and caches them per count.
 * Counts below two return a single empty prefix.
 */
package com.garralin.atlas.index.vector.common.geomesa.utils

import java.util.concurrent.ConcurrentHashMap

object SplitArrays {

  val EmptySplits: IndexedSeq[Array[Byte]] = IndexedSeq(Array.empty[Byte])

  private val splitArraysMap = new ConcurrentHashMap[Int, IndexedSeq[Array[Byte]]]

  /**
   * Creates `numSplits` single-byte prefixes 0 until `numSplits`. Used for shard prefixes on row keys.
   *
   * Note: values are cached
   *
   * @param numSplits the number of bins to split into. Values below 2 give the empty splits
   * @return
   */
  def apply(numSplits: Int): IndexedSeq[Array[Byte]] = {
    if (numSplits < 2) { EmptySplits } else {
      val existing = splitArraysMap.get(numSplits) // note: ConcurrentHashMap doesn't allow null values
      if (existing != null) { existing } else {
        // toByte wraps above 127, so 200 splits include negative bytes. Each prefix is its own
        // one-element array.
        val splits = (0 until numSplits).map(_.toByte).toArray.map(Array(_)).toIndexedSeq
        splitArraysMap.put(numSplits, splits)
        splits
      }
    }
  }
}
