/*
 * Checks the parsing of distance strings with units, trimming by encoded byte length, unique name
 * choice, and the type check of WithTargetClass.
 */
package com.garralin.atlas.common.utils

import java.nio.charset.{Charset, StandardCharsets}

import com.garralin.atlas.common.error.{NotSupportException, ParamException}
import com.garralin.atlas.common.`with`.WithTargetClass
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class UtilsTest {

  @Test
  def distanceStrings(): Unit = {
    assertEquals((5000.0, UnitsUtils.Units.M), UnitsUtils.getDistance("5km"))
    // Thirty minutes of arc are half a degree.
    assertEquals((0.5, UnitsUtils.Units.DEGREE), UnitsUtils.getDistance("30分"))
    assertEquals((1.5, UnitsUtils.Units.M), UnitsUtils.getDistance("150cm"))
    // A space before the unit and a negative distance are both rejected.
    assertThrows(classOf[ParamException], () => UnitsUtils.getDistance("5 km"))
    assertThrows(classOf[ParamException], () => UnitsUtils.getDistance("-5m"))
  }

  @Test
  def dbaseSafeTrimming(): Unit = {
    val gbk = Charset.forName("GBK")
    // GBK uses two bytes per Chinese character, so 7 bytes hold three characters and the fourth
    // would need 8.
    assertEquals("北京市", StringUtils.fitStringRegardingCharset("北京市海淀区", 7, gbk))
    // The middle is dropped: "abcdef" cut to 4 keeps "ab" and "ef".
    assertEquals("abef", StringUtils.fitMidStringRegardingCharset("abcdef", 4, StandardCharsets.US_ASCII))
    // "name" and "name_1" are taken, so the next suffix, "name_2", is used.
    assertEquals("name_2", StringUtils.getUniqueStringFromSeq("name", Seq("name", "name_1")))
  }

  @Test
  def targetClassRefusesOtherTypes(): Unit = {
    assertEquals(2, WithTargetClass[String]("ab", (s: String) => s.length))
    // 12 is not a String, so NotSupportException is thrown.
    assertThrows(classOf[NotSupportException], () => WithTargetClass[String](12, (s: String) => s.length))
  }
}
