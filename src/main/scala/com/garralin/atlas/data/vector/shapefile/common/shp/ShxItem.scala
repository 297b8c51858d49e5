/*
 * One record of a shapefile index: the record's byte offset in the shp file and its content length
 * in 16-bit words, as stored.
 */
package com.garralin.atlas.data.vector.shapefile.common.shp

case class ShxItem(offset: Int, size: Int)
