/*
 * Rearranges a row of attribute values laid out by one SimpleFeatureType into the order and types
 * of another. getTransform returns a pass-through NoTransform when the two types are equal, and a
 * FeatureValueTransform otherwise. At construction, FeatureValueTransform works out the CRS
 * transform, the origin index for each target slot (matched by name, ignoring case), the target
 * defaults and which slots have BigDecimal sources. eval then fills each target slot from an
 * override map, a default or the origin value, reprojecting geometry and narrowing BigDecimals.
 */
package com.garralin.atlas.data.vector.common.feature.sf

import java.math.BigDecimal

import com.garralin.atlas.common.error.NotSupportException
import com.garralin.atlas.data.vector.common.crs.{CrsUtils, GET_TRANSFORM}
import org.geotools.geometry.jts.JTS
import org.locationtech.jts.geom.Geometry
import com.garralin.atlas.data.vector.common.feature.sft._
import org.opengis.feature.simple.SimpleFeatureType

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * 将ft的数据转化为sft的格式
 */
trait Transform {
  /**
   * map holds values keyed by target index that override anything copied from array; null means
   * there are no overrides.
   */
  def eval(array: Seq[Any], map: Map[Int, Any]): Array[Any]

  def eval(array: Seq[Any]): Array[Any] = eval(array, null)

  def getTargetSft: SimpleFeatureType

  def getOriginSft: SimpleFeatureType
}

class NoTransform extends Transform {
  override def eval(array: Seq[Any], map: Map[Int, Any]): Array[Any] = {
    array.toArray
  }

  override def getOriginSft: SimpleFeatureType = null

  override def getTargetSft: SimpleFeatureType = null
}

object Transform {
  def getTransform(originSft: SimpleFeatureType, targetSft: SimpleFeatureType): Transform = {
    // Equal types need no remapping, so values pass through unchanged.
    if (originSft == targetSft) {
      new NoTransform()
    } else {
      new FeatureValueTransform(originSft, targetSft)
    }
  }
}

class FeatureValueTransform(originSft: SimpleFeatureType,
                            targetSft: SimpleFeatureType) extends Transform {
  /**
   * These must stay declared above transform. Fields initialize in declaration order and
   * getMathTransform sets these two, so an initializer placed later would reset them to -1.
   */
  var originGeometryIndex = -1
  var targetGeometryIndex = -1

  /**
   * Maps each lower-cased name to the real name, so fields match regardless of case. It must
   * initialize before the vals below, which read it.
   */
  var lowerOriginFieldMap: Map[String, String] = originSft.getAttributeDescriptors.asScala.map(ad => {
    (ad.getLocalName.toLowerCase(), ad.getLocalName)
  }).toMap
  var lowerTargetFieldMap: Map[String, String] = targetSft.getAttributeDescriptors.asScala.map(ad => {
    (ad.getLocalName.toLowerCase(), ad.getLocalName)
  }).toMap

  val transform = getMathTransform
  val valueIndexs = getValueIndex
  val defaultValues: Seq[Any] = initDefaultValues
  val decimalTransform: Map[Int, Int] = initDecimalMap

  private def initDefaultValues: Seq[Any] = {
    val tdValues = targetSft.getAttributeDescriptors.asScala.map(_.getDefaultValue)

    // If any target attribute declares a default, descriptor defaults are used for every slot and
    // the rest stay null. Otherwise each default comes from the attribute's binding.
    if (tdValues.exists(_ != null)) tdValues
    else targetSft.getAttributeDescriptors.asScala.map(ad => SimpleFeatureTypeUtils.getDefaultValue(ad.getType.getBinding))

  }

  private def initDecimalMap: Map[Int, Int] = {
    val ads = originSft.getAttributeDescriptors
    val decimalMap = mutable.Map[Int, Int]()
    val limit = originSft.getAttributeCount
    var index = 0
    while(index < limit){
      val ad = ads.get(index)
      // Keys are target indexes and values are origin indexes. A binding qualifies if it accepts a
      // BigDecimal, which includes Number and Object.
      if(ad.getType.getBinding.isAssignableFrom(classOf[BigDecimal])) {
        decimalMap.put(targetSft.indexOf(lowerTargetFieldMap.getOrElse(ad.getLocalName.toLowerCase(), ad.getLocalName)), index)
      }

      index += 1
    }

    decimalMap.toMap
  }

  private def getMathTransform = {
    if (originSft.getGeometryDescriptor != null && targetSft.getGeometryDescriptor != null) {
      val originCrs = originSft.getCRS
      val targetCrs = targetSft.getCRS
      originGeometryIndex = originSft.indexOf(originSft.getGeomField)
      targetGeometryIndex = targetSft.indexOf(targetSft.getGeomField)
      // A math transform exists only when both types have geometry and their CRS differ. A null
      // transform means geometry is copied as is.
      if (!CrsUtils.compareCrs(originCrs, targetCrs)) {
        GET_TRANSFORM(originCrs, targetCrs)
      } else null
    } else null
  }

  private def getValueIndex: Seq[Int] = {
    targetSft.getAttributeDescriptors.asScala.map(ad => {
      // The target geometry takes the origin geometry whatever its name, so target the_geom still
      // reads origin geom.
      if (ad == targetSft.getGeometryDescriptor) {
        if (originSft.getGeometryDescriptor != null) {
          originSft.indexOf(originSft.getGeomField)
        } else {
          lowerOriginFieldMap.get(ad.getLocalName.toLowerCase()).map(originSft.indexOf(_)).getOrElse(-1)
        }
      } else {
        lowerOriginFieldMap.get(ad.getLocalName.toLowerCase()).map(originSft.indexOf(_)).getOrElse(-1)
      }
    })
  }

  override def eval(array: Seq[Any], map: Map[Int, Any]): Array[Any] = {
    val targetValues = new Array[Any](targetSft.getAttributeCount)
    var i = 0
    while (i < valueIndexs.length) {
      if (map != null && map.contains(i)) {
        targetValues(i) = map(i)
      } else {
        // For example, with valueIndexs (2, -1) and map {1 -> x}, slot 0 gets array(2) and slot 1
        // gets x. Without the map, slot 1 would get its default.
        valueIndexs(i) match {
          case -1 =>
            //原始不存在，设为默认值
            targetValues(i) = defaultValues(i)
          case index =>
            assignValues(i, index, array, targetValues)
        }
      }
      i += 1
    }
    targetValues
  }

  // 将原始第index个值写入目标第i个位置，必要时转换坐标或BigDecimal
  private def assignValues(i: Int, index: Int, array: Seq[Any], targetValues: Array[Any]): Unit = {
    if (originGeometryIndex == index && transform != null) {
      //需要转换
      val geoObject = array(originGeometryIndex)
      // A null geometry is copied rather than reprojected.
      if (geoObject != null) {
        targetValues(i) = JTS.transform(geoObject.asInstanceOf[Geometry], transform)
      } else {
        targetValues(i) = geoObject
      }
    } else {
      //不需要转换
      if(initDecimalMap.nonEmpty && initDecimalMap.contains(i)) {
        targetValues(i) = transformBigDecimal(i, array(index))
      }else {
        targetValues(i) = array(index)
      }

    }
  }

  def transformBigDecimal(i: Int, value: Any): Any ={
    if(value == null) return null
    // NaN stays NaN for a Double target. Any other non-null value must be a java.math.BigDecimal
    // for the casts below.
    value match {
      case d:Double =>
        if(d.isNaN && targetSft.getDescriptor(i).getType.getBinding.isAssignableFrom(classOf[java.lang.Double])) return Double.NaN
      case _ =>
    }

    // Branches are tried in the order BigDecimal (also Number and Object), Long, Integer, Double,
    // Float. Other target types raise NotSupportException.
    if(targetSft.getDescriptor(i).getType.getBinding.isAssignableFrom(classOf[BigDecimal])) {
      value.asInstanceOf[BigDecimal]
    }else if(targetSft.getDescriptor(i).getType.getBinding.isAssignableFrom(classOf[java.lang.Long])) {
         value.asInstanceOf[BigDecimal].longValue()
    }else if(targetSft.getDescriptor(i).getType.getBinding.isAssignableFrom(classOf[Integer])){
      value.asInstanceOf[BigDecimal].intValue()
    }else if(targetSft.getDescriptor(i).getType.getBinding.isAssignableFrom(classOf[java.lang.Double])){
      value.asInstanceOf[BigDecimal].doubleValue()
    }else if(targetSft.getDescriptor(i).getType.getBinding.isAssignableFrom(classOf[java.lang.Float])) {
      value.asInstanceOf[BigDecimal].floatValue()
    }else {
      throw new NotSupportException(s"不支持将BigDecimal转化为当前类型")
    }
  }

  override def getOriginSft: SimpleFeatureType = originSft

  override def getTargetSft: SimpleFeatureType = targetSft
}
