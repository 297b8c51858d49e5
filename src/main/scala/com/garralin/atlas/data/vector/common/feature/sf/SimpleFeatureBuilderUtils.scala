/*
 * Builds features of a feature type from values in attribute order, giving each the id passed in.
 */
package com.garralin.atlas.data.vector.common.feature.sf

import java.util

import org.geotools.feature.simple.SimpleFeatureBuilder
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

object SimpleFeatureBuilderUtils {

  def getSimpleFeatureBuilder(sft: SimpleFeatureType): SimpleFeatureBuilder = new SimpleFeatureBuilder(sft)

  def createSimpleFeature(sfb: SimpleFeatureBuilder, values: util.List[AnyRef], id: String): SimpleFeature = {
    sfb.addAll(values)
    sfb.buildFeature(id)
  }

  def createSimpleFeature(sfb: SimpleFeatureBuilder, values: Array[Any], id: String): SimpleFeature = {
    val list = new util.ArrayList[AnyRef](values.length)
    values.foreach(v => list.add(v.asInstanceOf[AnyRef]))
    createSimpleFeature(sfb, list, id)
  }
}
