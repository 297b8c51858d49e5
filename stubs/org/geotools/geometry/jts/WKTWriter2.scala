/*
 * Stand-in for GeoTools' WKTWriter2 (org.geotools.geometry.jts): writes JTS geometries as WKT,
 * handed on to JTS's WKTWriter. Only the members this project calls.
 */
package org.geotools.geometry.jts

import org.locationtech.jts.io.WKTWriter

class WKTWriter2 extends WKTWriter
