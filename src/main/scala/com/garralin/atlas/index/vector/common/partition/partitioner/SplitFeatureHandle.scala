/*
 * Rebuilds a feature for one piece of a split geometry: the source values go through the
 * transform to the target type, the piece replaces the geometry, and the split field (when its
 * index is not negative) records the id of the source feature, so the pieces can be put together
 * again.
 */
package com.garralin.atlas.index.vector.common.partition.partitioner

import com.garralin.atlas.common.utils.UUIDUtils
import com.garralin.atlas.data.vector.common.feature.sf.{SimpleFeatureBuilderUtils, Transform}
import org.geotools.feature.simple.SimpleFeatureBuilder
import org.locationtech.jts.geom.Geometry
import org.opengis.feature.simple.SimpleFeature

import scala.collection.JavaConverters._

object SplitFeatureHandle {

  def getNewFeature(sfb: SimpleFeatureBuilder, geometry: Geometry, transform: Transform, geoIndex: Int,
                    splitFieldIndex: Int, sf: SimpleFeature): SimpleFeature = {
    val values = transform.eval(sf.getAttributes.asScala)
    values(geoIndex) = geometry
    if (splitFieldIndex >= 0) {
      values(splitFieldIndex) = sf.getID
    }
    SimpleFeatureBuilderUtils.createSimpleFeature(sfb, values, UUIDUtils.getUUID)
  }
}
