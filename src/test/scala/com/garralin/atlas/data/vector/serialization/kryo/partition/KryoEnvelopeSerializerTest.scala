/*
 * Writes an envelope through KryoEnvelopeSerializer into a Kryo Output, then reads it back from an
 * Input over the written bytes and expects an equal envelope.
 */
package com.garralin.atlas.data.vector.serialization.kryo.partition

import com.esotericsoftware.kryo.io.{Input, Output}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.Envelope

class KryoEnvelopeSerializerTest {

  @Test
  def envelopeRoundTrip(): Unit = {
    val envelope = new Envelope(116.1, 116.9, 39.5, 40.2)
    val output = new Output(64)
    KryoEnvelopeSerializer.writeEnvelope(output, envelope)
    // JTS Envelope equality compares minX, maxX, minY and maxY, so all four bounds (116.1, 116.9,
    // 39.5, 40.2) must survive the round trip exactly.
    assertEquals(envelope, KryoEnvelopeSerializer.readEnvelope(new Input(output.toBytes)))
  }
}
