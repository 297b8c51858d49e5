/*
 * Stands in for GDAL's org.gdal.gdal.gdal (Java bindings, JNI library not served): the last error
 * message of this thread, which is the output of the last gdal-bin command of the org.gdal.ogr
 * stand-in that failed.
 */
package org.gdal.gdal

import org.gdal.ogr.ogr

object gdal {
  def GetLastErrorMsg(): String = Option(ogr.lastError.get()).getOrElse("")
}
