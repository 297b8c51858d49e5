/*
 * Addition of attribute values by their binding class, used when features are merged. Being in
 * the utils package, this object shadows commons-lang3's NumberUtils there, so it also forwards
 * the two members of that class which the package uses.
 */
package com.garralin.atlas.common.utils

import com.garralin.atlas.common.error.NotSupportException

/**
 * @note 数值工具类
 */
object NumberUtils {

  def isCreatable(str: String): Boolean = org.apache.commons.lang3.math.NumberUtils.isCreatable(str)

  def toDouble(str: String): Double = org.apache.commons.lang3.math.NumberUtils.toDouble(str)

  /**
   * A function adding two values of the binding class; a null operand yields the other one.
   */
  def getPlus(binding: Class[_]): (AnyRef, AnyRef) => AnyRef = {
    val plus: (Number, Number) => AnyRef = binding match {
      case c if c == classOf[java.lang.Integer] => (a, b) => Int.box(a.intValue + b.intValue)
      case c if c == classOf[java.lang.Long] => (a, b) => Long.box(a.longValue + b.longValue)
      case c if c == classOf[java.lang.Short] => (a, b) => Short.box((a.shortValue + b.shortValue).toShort)
      case c if c == classOf[java.lang.Byte] => (a, b) => Byte.box((a.byteValue + b.byteValue).toByte)
      case c if c == classOf[java.lang.Float] => (a, b) => Float.box(a.floatValue + b.floatValue)
      case c if c == classOf[java.lang.Double] => (a, b) => Double.box(a.doubleValue + b.doubleValue)
      case c if c == classOf[java.math.BigDecimal] =>
        (a, b) => new java.math.BigDecimal(a.toString).add(new java.math.BigDecimal(b.toString))
      case c if c == classOf[java.math.BigInteger] =>
        (a, b) => new java.math.BigInteger(a.toString).add(new java.math.BigInteger(b.toString))
      case _ => throw NotSupportException(s"不支持类型${binding.getName}的数值相加")
    }
    (a, b) => {
      if (a == null) b
      else if (b == null) a
      else plus(a.asInstanceOf[Number], b.asInstanceOf[Number])
    }
  }
}
