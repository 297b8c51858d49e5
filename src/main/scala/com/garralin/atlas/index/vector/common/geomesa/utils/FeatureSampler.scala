/*
 * Builds a stateful predicate that keeps the first of every nth feature it is called on. Counting
 * runs across the whole stream or separately for each string value of one attribute.
 */
package com.garralin.atlas.index.vector.common.geomesa.utils

import scala.collection.mutable.HashMap

import org.opengis.feature.simple.SimpleFeature

object FeatureSampler {

  /**
    * Returns a function that will determine if a feature should be kept or not, based on the sampling.
    *
    * @param nth keep every nth feature
    * @param field optional attribute index; if given, each value of the attribute is sampled with its own counter
    * @return
    */
  def sample(nth: Int, field: Option[Int]): (SimpleFeature) => Boolean = {
    field match {
      case None =>
        // note: the counter starts at 1, which ensures that the first result is returned
        var i = 1
        (_) => if (i == 1) { i += 1; true } else if (i < nth) { i += 1; false } else { i = 1; false }

      case Some(f) =>
        // we use a count map so that each field value has its own counter
        val i = HashMap.empty[String, Int].withDefaultValue(1)
        (sf) => {
          val value = sf.getAttribute(f)
          val key = if (value == null) "" else value.toString
          i(key) match {
            // For each key a count of 1 keeps the feature, counts below nth discard it, and
            // reaching nth resets the count to 1 and discards. An nth of 1 or less therefore never
            // keeps a feature here.
            case c if c < nth  => i(key) = c + 1;  c == 1
            case _ => i(key) = 1; false
          }
        }
    }
  }
}
