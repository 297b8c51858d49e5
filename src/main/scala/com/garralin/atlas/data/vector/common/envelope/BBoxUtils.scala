/*
 * Parses text of the form BBOX(xmin, xmax, ymin, ymax) into a JTS Envelope and tests envelopes for
 * emptiness. It reads the same layout that toBBox in the envelope package object writes, so the
 * two round-trip.
 */
package com.garralin.atlas.data.vector.common.envelope

import com.garralin.atlas.common.error.NotSupportException
import org.apache.commons.lang3.StringUtils
import org.locationtech.jts.geom.Envelope

/**
 * envelope工具类
 */
object BBoxUtils {

  /**
   * 解析bbox
   * bbox(xmin, xmax, ymin, ymax)
   *
   * @return
   */
  def fromString(eString: String): Envelope = {
    // The prefix check is case-sensitive. The coordinates are taken from between the first '(' and
    // the last ')'. Any malformed input raises NotSupportException.
    if(StringUtils.isNotEmpty(eString) && eString.startsWith(BBOX_TOKEN)) {
      val startIndex = eString.indexOf('(')
      val endIndex = eString.lastIndexOf(')')
      if(startIndex == -1 || endIndex == -1)
        throw new NotSupportException(s"未能解析bbox ${eString}")

      val coordString = eString.substring(startIndex + 1, endIndex)
      val coordStrings =StringUtils.split(coordString, ",")
      if(coordStrings.length != 4)
        throw new NotSupportException(s"未能解析bbox ${eString}")

      val coords: Array[Double] = try {
        coordStrings.map(x => x.trim.toDouble)
      } catch {
        case t: Throwable => {
          throw new NotSupportException(s"无法转化string类型为double ${coordStrings.mkString(",")}")
        }
      }

      // Values are read as the x pair, then the y pair: BBOX(0, 10, 5, 20) gives x 0..10 and y
      // 5..20.
      val Array(xmin, xmax, ymin, ymax) = coords
      new Envelope(xmin, xmax, ymin, ymax)

    } else {
      throw new NotSupportException(s"未能解析bbox ${eString}")
    }
  }

  /**
   * 判断bbox是否为空
   *
   * @param envelope
   * @return
   */
  def isEmpty(envelope: Envelope): Boolean = envelope == null || envelope.isNull

  /**
   * 判断bbox是否不为空
   *
   * @param envelope
   * @return
   */
  def nonEmpty(envelope: Envelope): Boolean = !isEmpty(envelope)
}
