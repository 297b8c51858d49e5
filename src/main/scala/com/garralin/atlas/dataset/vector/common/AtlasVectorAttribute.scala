/*
 * Accumulates the properties of attributes of one name taken from several feature types, so that
 * they become a single descriptor: the binding is widened when the sources disagree, the field
 * length and occurrence bounds take the larger value, nillable holds if any source allows null,
 * and user data and the first default value are kept.
 */
package com.garralin.atlas.dataset.vector.common

import java.util

import org.geotools.feature.FeatureTypes
import org.opengis.feature.`type`.AttributeDescriptor

/**
 * 合并中的矢量属性
 */
class AtlasVectorAttribute(name: String, binding: Class[_], length: Int, min: Int, max: Int,
                           isNillable: Boolean, userData: util.Map[AnyRef, AnyRef], default: AnyRef) {
  private var attributeName = name
  private var bindClass: Class[_] = binding
  private var attributeLength = length
  private var attributeMin = min
  private var attributeMax = max
  private var nillable = isNillable
  private val attributeUserData = userData
  private var attributeDefault = default

  def mergeDescriptor(descriptor: AttributeDescriptor): Unit = {
    mergeVectorAttribute(new AtlasVectorAttribute(descriptor.getLocalName, descriptor.getType.getBinding,
      FeatureTypes.getFieldLength(descriptor), descriptor.getMinOccurs, descriptor.getMaxOccurs,
      descriptor.isNillable, descriptor.getUserData, descriptor.getDefaultValue))
  }

  def mergeVectorAttribute(other: AtlasVectorAttribute): Unit = {
    if (attributeName == null) attributeName = other.attributeName
    bindClass = AtlasVectorAttribute.mergeBinding(bindClass, other.bindClass)
    attributeLength = math.max(attributeLength, other.attributeLength)
    attributeMin = math.max(attributeMin, other.attributeMin)
    attributeMax = math.max(attributeMax, other.attributeMax)
    nillable = nillable || other.nillable
    if (other.attributeUserData != null) attributeUserData.putAll(other.attributeUserData)
    if (attributeDefault == null) attributeDefault = other.attributeDefault
  }

  def bind(): Class[_] = bindClass

  def userdata(): util.Map[AnyRef, AnyRef] = attributeUserData

  def defaultValue(): AnyRef = attributeDefault

  def fieldLength(): Int = attributeLength

  def minOccurs(): Integer = if (attributeMin < 0) null else Integer.valueOf(attributeMin)

  def maxOccurs(): Integer = if (attributeMax < 0) null else Integer.valueOf(attributeMax)

  def isNillable(): Boolean = nillable
}

object AtlasVectorAttribute {
  /**
   * Same bindings stay; two numbers widen to the wider number (Integer and Double give Double);
   * anything else that differs becomes String.
   */
  def mergeBinding(a: Class[_], b: Class[_]): Class[_] = {
    if (a == null) b
    else if (b == null || a == b) a
    else if (a.isAssignableFrom(b)) a
    else if (b.isAssignableFrom(a)) b
    else {
      val numbers = Seq(classOf[java.lang.Short], classOf[java.lang.Integer], classOf[java.lang.Long],
        classOf[java.lang.Float], classOf[java.lang.Double], classOf[java.math.BigDecimal])
      if (numbers.contains(a) && numbers.contains(b)) {
        numbers(math.max(numbers.indexOf(a), numbers.indexOf(b)))
      } else classOf[String]
    }
  }
}
