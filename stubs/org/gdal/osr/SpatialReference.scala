/*
 * Stands in for GDAL's org.gdal.osr.SpatialReference (Java bindings, JNI library not served), with
 * the members the FileGDB write DAO calls. A definition is checked by Debian's gdal-bin (gdalsrsinfo) when
 * it is imported, and handed on as it was given to ogr2ogr's -a_srs when a layer is made.
 */
package org.gdal.osr

import org.gdal.ogr.ogr

class SpatialReference {
  private var definition: String = _

  def ImportFromEPSG(code: Int): Int = importFrom(s"EPSG:$code")

  def ImportFromWkt(wkt: String): Int = importFrom(wkt)

  private def importFrom(text: String): Int = {
    if (ogr.run("gdalsrsinfo", "--single-line", "-o", "wkt1", text)._1 != 0) return 7 // OGRERR_UNSUPPORTED_SRS
    definition = text
    ogr.OGRERR_NONE
  }

  private[gdal] def toUserInput: String = definition
}
