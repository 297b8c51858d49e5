/*
 * Draws a uniform sample of fixed size from an iterator in one pass while counting its elements.
 * It also computes the sampling rate needed to reach a sample size with high probability, using
 * PoissonBounds with replacement and BinomialBounds without.
 */
package com.garralin.atlas.common.sample

import scala.reflect.ClassTag
import scala.util.Random

/**
  * Utilities for sampling.
  *
  */
object SamplingUtils {

  /**
    * Reservoir sampling implementation that also returns the input size.
    *
    * @param input input iterator
    * @param k     reservoir size
    * @param seed  random seed
    * @return (samples, input size)
    */
  def reservoirSampleAndCount[T: ClassTag](
                                            input: Iterator[T],
                                            k: Int,
                                            seed: Long = Random.nextLong())
  : (Array[T], Long) = {
    // k must be non-negative, since the array is allocated before any input is read.
    val reservoir = new Array[T](k)
    // Put the first k elements in the reservoir.
    var i = 0
    while (i < k && input.hasNext) {
      val item = input.next()
      reservoir(i) = item
      i += 1
    }

    // If we have consumed all the elements, return them. Otherwise do the replacement.
    if (i < k) {
      // If input size < k, trim the array to return only an array of input size.
      val trimReservoir = new Array[T](i)
      System.arraycopy(reservoir, 0, trimReservoir, 0, i)
      (trimReservoir, i)
    } else {
      // If input size > k, continue the sampling process.
      var l = i.toLong
      // The same seed and input order give the same sample.
      val rand = new XORShiftRandom(seed)
      while (input.hasNext) {
        val item = input.next()
        l += 1
        // The l-th element draws a uniform index in [0, l) and replaces a slot only when that
        // index falls below k, so it is kept with chance k/l. With k of 2, the 5th element
        // replaces index 0 or 1 with chance 2/5.
        val replacementIndex = (rand.nextDouble() * l).toLong
        if (replacementIndex < k) {
          reservoir(replacementIndex.toInt) = item
        }
      }
      (reservoir, l)
    }
  }

  /**
    * Returns a sampling rate that guarantees a sample of
    * size >= sampleSizeLowerBound 99.99% of the time.
    *
    * How the sampling rate is determined:
    * Let p = num / total, where num is the sample size and total is the
    * total number of data points in the RDD. We're trying to compute
    * q > p such that
    * - when sampling with replacement, we're drawing each data point
    * with prob_i ~ Pois(q), where we want to guarantee
    * Pr[s < num] < 0.0001 for s = sum(prob_i for i from 0 to total),
    * i.e. the failure rate of not having a sufficiently large sample
    * size is less than 0.0001.
    * Setting q = p + 5 * sqrt(p/total) is sufficient to guarantee
    * 0.9999 success rate for num > 12, but we need a slightly larger q
    * (9 empirically determined).
    * - when sampling without replacement, we're drawing each data point
    * with prob_i ~ Binomial(total, fraction) and our choice of q
    * guarantees 1-delta, or 0.9999 success rate, where
    * success rate is defined the same as in sampling with replacement.
    *
    * The smallest sampling rate supported is 1e-10 (in order to avoid
    * running into the limit of the RNG's resolution).
    *
    * @param sampleSizeLowerBound sample size
    * @param total                size of RDD
    * @param withReplacement      whether sampling with replacement
    * @return A sampling rate that guarantees sufficient sample size with 99.99% success rate
    */
  def computeFractionForSampleSize(sampleSizeLowerBound: Int,
                                   total: Long,
                                   withReplacement: Boolean): Double = {
    if (withReplacement) {
      // The value returned for the requested size becomes a rate by dividing it by total.
      PoissonBounds.getUpperBound(sampleSizeLowerBound) / total
    } else {
      // Converting first avoids integer division: 100 of 1000 gives 0.1, not 0.
      val fraction = sampleSizeLowerBound.toDouble / total
      BinomialBounds.getUpperBound(1e-4, total, fraction)
    }
  }
}
