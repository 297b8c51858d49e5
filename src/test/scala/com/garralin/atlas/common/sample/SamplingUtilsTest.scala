/*
 * Checks reservoir sampling with and without a seed, on streams longer and shorter than the
 * sample, and the sampling rate suggested for a target sample size.
 */
package com.garralin.atlas.common.sample

import org.junit.jupiter.api.Assertions.{assertArrayEquals, assertEquals, assertTrue}
import org.junit.jupiter.api.Test

class SamplingUtilsTest {

  @Test
  def reservoirSampleAndFraction(): Unit = {
    // With seed 42 the ten distinct picks from 1 to 1000 repeat exactly, and the count covers
    // every item read.
    val (sample, count) = SamplingUtils.reservoirSampleAndCount((1 to 1000).iterator, 10, 42L)
    assertEquals(1000L, count)
    assertEquals(10, sample.distinct.length)
    assertTrue(sample.forall(i => i >= 1 && i <= 1000))
    assertArrayEquals(sample, SamplingUtils.reservoirSampleAndCount((1 to 1000).iterator, 10, 42L)._1)

    // With fewer items than requested, all three come back in order.
    val (short, shortCount) = SamplingUtils.reservoirSampleAndCount(Iterator(1, 2, 3), 10)
    assertArrayEquals(Array(1, 2, 3), short)
    assertEquals(3L, shortCount)

    // a rate a little above 100/1000, so that a sample reaches 100 almost surely
    val withoutReplacement = SamplingUtils.computeFractionForSampleSize(100, 1000, withReplacement = false)
    val withReplacement = SamplingUtils.computeFractionForSampleSize(100, 1000, withReplacement = true)
    assertTrue(withoutReplacement > 0.1 && withoutReplacement < 0.2, withoutReplacement.toString)
    assertTrue(withReplacement > 0.1 && withReplacement < 0.2, withReplacement.toString)
  }
}
