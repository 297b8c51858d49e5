/*
 * Groups simple features by the JSON text of chosen attribute values and merges each group into
 * one feature. splitByFields lazily tags each feature with that key, while groupByFields collects
 * the features into a map under the same key. unionGroupedSf walks that map and hands every group
 * of two or more to unionSimpleFeature. That method unions the group's geometries under a
 * precision model and folds the chosen fields with per-type plus functions.
 */
package com.garralin.atlas.data.vector.common.feature.sf

import com.garralin.atlas.algorithm.vector.overlay.geom.AtlasOverlayOp
import com.garralin.atlas.common.utils.{NumberUtils, UUIDUtils}
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization
import org.locationtech.jts.geom.{Geometry, PrecisionModel}
import org.opengis.feature.simple.SimpleFeature

import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConverters._

object SimpleFeatureUtils {
  def splitByFields(sfIterator: Iterator[SimpleFeature],
                    groupIndexes: Seq[Int]): Iterator[(String, SimpleFeature)] = {

    new Iterator[(String, SimpleFeature)] {
      implicit val formats = DefaultFormats

      override def hasNext: Boolean = sfIterator.hasNext

      override def next(): (String, SimpleFeature) = {
        val simpleFeature = sfIterator.next()
        // The key is a JSON array of the values in groupIndexes order, so values 3 and "a" give
        // [3,"a"]; features share a key only when every listed value matches in the same order.
        val key = Serialization.write(groupIndexes.map(simpleFeature.getAttribute))
        (key, simpleFeature)
      }
    }
  }

  /**
   * 根据字段index分组sf
   *
   * @param sfIterator
   * @param groupIndexes
   */
  def groupByFields(sfIterator: Iterator[SimpleFeature],
                    groupIndexes: Seq[Int]): java.util.Map[String, java.util.List[SimpleFeature]] = {
    implicit val formats = DefaultFormats
    val groupedMap = new java.util.HashMap[String, java.util.List[SimpleFeature]]()

    while (sfIterator.hasNext) {
      val simpleFeature = sfIterator.next()
      val key = Serialization.write(groupIndexes.map(simpleFeature.getAttribute))
      // A list is created the first time a key appears, and features are added in iterator order.
      if (!groupedMap.containsKey(key))
        groupedMap.put(key, new java.util.ArrayList[SimpleFeature]())

      groupedMap.get(key).add(simpleFeature)
    }

    groupedMap
  }

  def unionGroupedSf(map: java.util.Map[String, java.util.List[SimpleFeature]],
                     pm: PrecisionModel,
                     unionFieldIndexOpt: Option[Seq[Int]],
                     geomIndex: Int): Seq[(String, SimpleFeature)] = {
    val resultArray = new ArrayBuffer[(String, SimpleFeature)]()
    val mapKeys = map.keySet().asScala.toArray
    for(i <- mapKeys.indices) {
      val key = mapKeys(i)
      val sfList = map.get(key)
      // Null or empty lists add no output, and a lone feature is returned as it is, keeping its ID
      // and unmerged geometry.
      if(sfList != null && sfList.size() > 0) {
        if(sfList.size() == 1) {
          resultArray.append((key, sfList.get(0)))
        } else {
          resultArray.append((key, unionSimpleFeature(sfList.asScala.toArray, pm, unionFieldIndexOpt, geomIndex)))
        }
      }
    }
    resultArray
  }

  def unionSimpleFeature(sfSeq: Array[SimpleFeature],
                         pm: PrecisionModel,
                         unionFieldIndexOpt: Option[Seq[Int]],
                         geomIndex: Int) = {
    // head throws on an empty array; unionGroupedSf only calls this with two or more features.
    val firstSf = sfSeq.head
    val sfBuilder = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(firstSf.getFeatureType)
    val geometries = sfSeq.map(_.getDefaultGeometry.asInstanceOf[Geometry])
    val resultGeometry = AtlasOverlayOp.union(geometries, pm)
    // Attributes not listed for union keep the first feature's values.
    val values = firstSf.getAttributes
    if (!unionFieldIndexOpt.isEmpty) {
      val unionFieldIndex = unionFieldIndexOpt.get
      val featureType = firstSf.getFeatureType
      val funcs = unionFieldIndex.map(featureType.getDescriptor)
        .map(_.getType.getBinding)
        .map(NumberUtils.getPlus)

      val sfs = sfSeq.toSeq
      val unionResult = new Array[Object](unionFieldIndex.size)
      for (i <- unionFieldIndex.indices) {
        val func = funcs(i)
        var result: Object = null
        for (j <- sfs.indices) {
          // A null running result takes the next value as it is, so for field values null, 2, 5
          // the running result is 2 and then func(2, 5).
          if (result == null)
            result = sfs(j).getAttribute(unionFieldIndex(i))
          else
            result = func(result, sfs(j).getAttribute(unionFieldIndex(i)))
        }
        unionResult(i) = result
      }
      // unionResult is indexed by position in unionFieldIndex, values by field index
      unionFieldIndex.indices.foreach(i => values.set(unionFieldIndex(i), unionResult(i)))
    }

    // The geometry slot is set last, so it holds the union even if geomIndex also appears in the
    // union fields.
    values.set(geomIndex, resultGeometry)
    // The merged feature gets a fresh ID from UUIDUtils.getUUID instead of the first feature's ID.
    SimpleFeatureBuilderUtils.createSimpleFeature(sfBuilder, values, UUIDUtils.getUUID)
  }
}
