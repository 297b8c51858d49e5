/*
 * Upper bound on the mean of a Poisson draw that yields at least s successes with high
 * probability: s plus a number of standard deviations (more for small s), never below 1e-10.
 */
package com.garralin.atlas.common.sample

/**
 * @note 泊松分布上界
 */
object PoissonBounds {
  def getUpperBound(s: Double): Double = {
    val numStd = if (s < 6.0) 12.0 else if (s < 16.0) 9.0 else 6.0
    math.max(s + numStd * math.sqrt(s), 1e-10)
  }
}
