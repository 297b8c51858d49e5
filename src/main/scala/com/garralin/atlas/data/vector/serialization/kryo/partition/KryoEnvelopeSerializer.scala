/*
 * Writes a JTS Envelope to a Kryo Output as four doubles in the order minX, maxX, minY, maxY, and
 * reads them back in that order, so both methods must change together.
 */
package com.garralin.atlas.data.vector.serialization.kryo.partition

import com.esotericsoftware.kryo.io._
import org.locationtech.jts.geom.Envelope

object KryoEnvelopeSerializer {

  def writeEnvelope(out:Output,envelope:Envelope): Unit =
  {
    out.writeDouble(envelope.getMinX)
    out.writeDouble(envelope.getMaxX)
    out.writeDouble(envelope.getMinY)
    out.writeDouble(envelope.getMaxY)
  }

  def readEnvelope(input:Input):Envelope =
  {
    val minX = input.readDouble()
    val maxX = input.readDouble()
    val minY = input.readDouble()
    val maxY = input.readDouble()

    new Envelope(minX,maxX, minY,maxY)
  }
}
