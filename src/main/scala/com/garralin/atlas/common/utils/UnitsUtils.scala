/*
 * Turns distance text into numbers and units: a CQL unit name maps to a multiplier, and a buffer
 * string such as "5km" or "30分" is split into its numeric part and its suffix, then normalised to
 * metres (code 1) or degrees (code 0). Bad numbers and unknown suffixes raise ParamException.
 */
package com.garralin.atlas.common.utils

import java.util.Locale
import java.util.regex.Pattern

import com.garralin.atlas.common.error.ParamException
import org.apache.commons.lang3.math.NumberUtils

/**
 * <B>说明：单位换算工具类 </B>
 */
object UnitsUtils {

  object Cql_Units{
    val M = "meters"
    val KM = "kilometers"
    val DEGREE = "degree"
    val MINUTE = "minute"
    val SECOND = "second"
  }

  /**
   * 单位转换为米制的转换倍数（转换成米）
   * 目前对于面积单位全部按照边长单位进行换算
   *
   * @param units
   * @return
   */
  def cqlMetersMultiplier(units: String): Double = {
    // Null and unknown names give 1.0, and minute and second give fractions of a degree, so
    // "minute" gives 1/60.
    if (units == null) {
      return 1.0
    }

    units.trim.toLowerCase(Locale.US) match {
      case Cql_Units.M => 1.0
      case Cql_Units.KM => 1000.0
      case Cql_Units.DEGREE => 1.0
      case Cql_Units.MINUTE => 1.0 / 60
      case Cql_Units.SECOND => 1.0 / 3600
      case _ => 1.0
    }
  }

  /**
   * 将缓冲区的字符串转换为距离:单位(米或度)
   */
  val UNIT_PATTERN = Pattern.compile("(\\d*\\.?\\d*)(.*)")

  object Units {
    /**
     * 度单位
     */
    val DEGREE = 0
    val DEGREE_CN = "度"
    val DEGREE_SYMBOL = "°"

    /**
     * 分单位
     */
    val MINUTE_CN = "分"
    val MINUTE_SYMBOL = "′"

    /**
     * 秒单位
     */
    val SECOND_CN = "秒"
    val SECOND_SYMBOL = "″"

    /**
     * 米单位
     */
    val M = 1
    val M_CN = "米"
    val M_SYMBOL = "m"

    /**
     * 厘米单位
     */
    val CM_CN = "厘米"
    val CM_SYMBOL = "cm"

    /**
     * 千米单位
     */
    val KM_CN = "千米"
    val KM_CN_ALIAS = "公里"
    val KM_SYMBOL = "km"
  }

  /**
   * @description: 将缓冲区的字符串转换为值和单位(m或度)
   * @param distance_string
   * @return scala.Tuple2<java.lang.Double,java.lang.Integer>
   */
  def getDistance(distance_string: String): (Double, Int) = {
    val matcher = UNIT_PATTERN.matcher(distance_string)
    if(!matcher.matches()){
      throw ParamException("缓冲距离'" + distance_string + "'参数解析错误, 参数格式必须为数值型的缓冲距离和单位的组合")
    }
    val d = matcher.group(1)
    val u = matcher.group(2)
    // A negative value such as "-5m" lands here with an empty number group and is rejected.
    if(!NumberUtils.isCreatable(d)){
      throw ParamException("解析出的参数:"+d+",不是数字格式!")
    }

    var distance = 0.0
    var unit = -1
    distance = NumberUtils.toDouble(d)
    // The suffix is lower-cased but not trimmed, so "5 km" fails, while "150cm" gives 1.5 with
    // unit M and "30′" gives 0.5 with unit DEGREE.
    u.toLowerCase() match {
      case Units.DEGREE_CN | Units.DEGREE_SYMBOL=>
        unit = Units.DEGREE
      case Units.MINUTE_CN | Units.MINUTE_SYMBOL=>
        distance = distance/60
        unit = Units.DEGREE
      case Units.SECOND_CN | Units.SECOND_SYMBOL=>
        distance = distance/3600
        unit = Units.DEGREE
      case Units.M_CN | Units.M_SYMBOL=>
        unit = Units.M
      case Units.CM_CN | Units.CM_SYMBOL=>
        distance = distance/100
        unit = Units.M
      case Units.KM_CN | Units.KM_SYMBOL | Units.KM_CN_ALIAS=>
        distance = distance * 1000
        unit = Units.M
      case _ => throw ParamException("无法解析缓存范围的单位:"+u)
    }

    //return
    (distance,unit)
  }

}
