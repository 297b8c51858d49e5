/*
 * Converts JTS geometries to and from WKT, as strings or streams, always through a GeoTools WKT
 * reader or writer fetched from its AtlasThreadSafeObj cache by getWktReader or getWktWriter.
 */
package com.garralin.atlas.data.vector.common.wkt

import java.io.{InputStream, InputStreamReader, OutputStream, OutputStreamWriter}

import com.garralin.atlas.common.cache.AtlasThreadSafeObj
import org.geotools.geometry.jts.{WKTReader2, WKTWriter2}
import org.locationtech.jts.geom.Geometry

/**
 * 按线程缓存WKTReader2、WKTWriter2
 */
object WktUtils {

  private val wktWriterCache = new AtlasThreadSafeObj[WKTWriter2]
  private val wktReaderCache = new AtlasThreadSafeObj[WKTReader2]

  def getWktWriter: WKTWriter2 = {
    wktWriterCache.getOrElseUpdate(new WKTWriter2())
  }

  def getWktReader: WKTReader2 ={
    wktReaderCache.getOrElseUpdate(new WKTReader2())
  }

  /**
   * The OutputStreamWriter uses the platform default charset, and the InputStreamReader in read
   * does the same. The writer is flushed, so the text has reached the stream on return.
   */
  def write(geometry: Geometry, outputStream: OutputStream): Unit = {
    val writer = new OutputStreamWriter(outputStream)
    getWktWriter.write(geometry, writer)
    writer.flush()
  }

  def write(geometry: Geometry): String = {
    getWktWriter.write(geometry)
  }

  def read(inputStream: InputStream): Geometry ={
    getWktReader.read(new InputStreamReader(inputStream))
  }

  def read(wkt: String): Geometry ={
    getWktReader.read(wkt)
  }
}
