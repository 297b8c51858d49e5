/*
 * Stand-in for GeoTools' Formattable (org.geotools.referencing.wkt): WKT 1 text of a coordinate
 * reference system, written by Apache SIS's WKTFormat. Only the members this project calls.
 */
package org.geotools.referencing.wkt

import org.apache.sis.io.wkt.{Convention, UnformattableObjectException, WKTFormat}

trait Formattable {

  /**
   * WKT 1 text indented by the given number of spaces; strict refuses text that SIS could only
   * write with warnings.
   */
  def toWKT(indentation: Int, strict: Boolean): String = {
    val format = new WKTFormat(null, null)
    format.setConvention(Convention.WKT1)
    format.setIndentation(indentation)
    val wkt = format.format(this)
    if (strict && format.getWarnings != null) {
      throw new UnformattableObjectException(format.getWarnings.toString)
    }
    wkt
  }
}
