/*
 * Maps feature ids to single-byte shard prefixes. ShardStrategy(count) returns the shared no-op
 * strategy for fewer than two shards, and otherwise a strategy over SplitArrays(count) that is
 * cached per count. Its apply hashes an id to choose one prefix.
 */
package com.garralin.atlas.index.vector.common.geomesa.api

import java.util.concurrent.ConcurrentHashMap

import com.garralin.atlas.index.vector.common.geomesa.utils.SplitArrays

import scala.util.hashing.MurmurHash3

trait ShardStrategy {

  def shards: Seq[Array[Byte]]

  def length: Int

  def apply(id: String): Array[Byte]
}

object ShardStrategy {

  // note: ConcurrentHashMap doesn't allow null values
  private val instances = new ConcurrentHashMap[Int, ShardStrategyImpl]

  lazy val idHash: String => Int = s => Math.abs(MurmurHash3.stringHash(s))

  def apply(count: Int): ShardStrategy = {
    if (count < 2) { NoShardStrategy } else {
      val existing = instances.get(count)
      // The get and the put are separate steps, so concurrent callers may each build an instance
      // for the same count, and the last put is the one kept.
      if (existing != null) { existing } else {
        val strategy = new ShardStrategyImpl(SplitArrays(count))
        instances.put(count, strategy)
        strategy
      }
    }
  }

  object NoShardStrategy extends ShardStrategy {
    override def apply(id: String): Array[Byte] = Array.empty
    override val shards: Seq[Array[Byte]] = Nil
    override val length = 0
  }

  object ZShardStrategy {
    def apply(zShard: Int) = ShardStrategy(zShard)
  }

  object AttributeShardStrategy {
    def apply(attributeShard: Int) = ShardStrategy(attributeShard)
  }

  class ShardStrategyImpl(override val shards: IndexedSeq[Array[Byte]]) extends ShardStrategy {

    /**
     * Every prefix from SplitArrays is one byte long, so length is 1.
     */
    override val length: Int = shards.head.length

    override def apply(id: String): Array[Byte] = try {
      // With 4 shards, a hash of 10 picks 10 % 4 = 2, which is prefix [2]. Math.abs(Int.MinValue)
      // stays negative and gives a negative index, which the catch below maps to the first shard.
      shards(idHash(id) % shards.length)
    } catch {
      // fall back to the first shard if the computed index is out of range
      case _: IndexOutOfBoundsException => shards.head
    }
  }
}
