/*
 * Stand-in for GeoTools' WKTReader2 (org.geotools.geometry.jts): reads WKT into JTS geometries,
 * handed on to JTS's WKTReader. Only the members this project calls.
 */
package org.geotools.geometry.jts

import org.locationtech.jts.io.WKTReader

class WKTReader2 extends WKTReader
