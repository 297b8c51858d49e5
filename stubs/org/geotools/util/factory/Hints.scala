/*
 * Stand-in for GeoTools' Hints (org.geotools.util.factory): the hint keys this project uses as
 * user-data keys. Only the members this project calls.
 */
package org.geotools.util.factory

object Hints {

  final class Key(name: String) {
    override def toString: String = name
  }

  /** The coordinate dimension of a geometry attribute, an Integer. */
  val COORDINATE_DIMENSION = new Key("COORDINATE_DIMENSION")
}
