/*
 * Checks that an envelope written as BBOX(minX, maxX, minY, maxY) text parses back to the same
 * envelope, and that text with three numbers or a lower-case keyword is refused with
 * NotSupportException.
 */
package com.garralin.atlas.data.vector.common.envelope

import com.garralin.atlas.common.error.NotSupportException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.Envelope

class BBoxUtilsTest {

  @Test
  def bboxTextRoundTripsAndRejectsOtherText(): Unit = {
    val envelope = new Envelope(0, 10, 5, 20.5)
    assertEquals("BBOX(0.0, 10.0, 5.0, 20.5)", envelope.toBBox)
    assertEquals(envelope, BBoxUtils.fromString(envelope.toBBox))
    assertThrows(classOf[NotSupportException], () => BBoxUtils.fromString("BBOX(0, 10, 5)"))
    assertThrows(classOf[NotSupportException], () => BBoxUtils.fromString("bbox(0, 10, 5, 20)"))
  }
}
