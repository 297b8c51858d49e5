/*
 * Upper bound on the sampling rate of n Bernoulli trials so that the sample reaches
 * fraction * n with probability at least 1 - delta.
 */
package com.garralin.atlas.common.sample

/**
 * @note 二项分布上界
 */
object BinomialBounds {
  def getUpperBound(delta: Double, n: Long, fraction: Double): Double = {
    val gamma = -math.log(delta) / n
    math.min(1, fraction + gamma + math.sqrt(gamma * gamma + 2 * gamma * fraction))
  }
}
