/*
 * Supplies the java.util.Random methods from a xorshift generator over its own 64-bit state,
 * seeded through a MurmurHash3 mix of the given seed.
 */
package com.garralin.atlas.common.sample

import java.nio.ByteBuffer
import java.util.Random

import scala.util.hashing.MurmurHash3

/**
  * This class implements a XORShift random number generator algorithm
  */
class XORShiftRandom(init: Long) extends Random(init) {

  def this() = this(System.nanoTime)

  private var seed = XORShiftRandom.hashSeed(init)

  // we need to just override next - this will be called by nextInt, nextDouble,
  // nextGaussian, nextLong, etc.
  override protected def next(bits: Int): Int = {
    var nextSeed = seed ^ (seed << 21)
    nextSeed ^= (nextSeed >>> 35)
    nextSeed ^= (nextSeed << 4)
    seed = nextSeed
    (nextSeed & ((1L << bits) - 1)).asInstanceOf[Int]
  }

  override def setSeed(s: Long): Unit = {
    seed = XORShiftRandom.hashSeed(s)
  }
}

object XORShiftRandom extends Serializable {

  /** Hash seeds to have 0/1 bits throughout. */
  private[sample] def hashSeed(seed: Long): Long = {
    val bytes = ByteBuffer.allocate(java.lang.Long.BYTES).putLong(seed).array()
    val lowBits = MurmurHash3.bytesHash(bytes)
    val highBits = MurmurHash3.bytesHash(bytes, lowBits)
    (highBits.toLong << 32) | (lowBits.toLong & 0xFFFFFFFFL)
  }
}
