/*
 * Stand-in for GeoTools' GeodeticCalculator (org.geotools.referencing): the point reached from a
 * starting longitude/latitude along an azimuth and a distance in metres, worked out on the CRS's
 * ellipsoid by Apache SIS's GeodeticCalculator. Only the members this project calls.
 */
package org.geotools.referencing

import java.awt.geom.Point2D

import org.apache.sis.referencing.crs.AbstractCRS
import org.apache.sis.referencing.cs.AxesConvention
import org.opengis.referencing.crs.{CoordinateReferenceSystem, ProjectedCRS}

class GeodeticCalculator(crs: CoordinateReferenceSystem) {

  // positions in longitude, latitude order, on the geographic CRS under crs
  private val calculator = org.apache.sis.referencing.GeodeticCalculator.create(
    AbstractCRS.castOrCopy(crs match {
      case projected: ProjectedCRS => projected.getBaseCRS
      case other => other
    }).forConvention(AxesConvention.RIGHT_HANDED))

  def setStartingGeographicPoint(longitude: Double, latitude: Double): Unit =
    calculator.setStartGeographicPoint(latitude, longitude)

  /**
   * azimuth in degrees clockwise from north, distance in metres
   */
  def setDirection(azimuth: Double, distance: Double): Unit = {
    calculator.setStartingAzimuth(azimuth)
    calculator.setGeodesicDistance(distance)
  }

  def getDestinationGeographicPoint: Point2D = {
    val end = calculator.getEndPoint
    new Point2D.Double(end.getOrdinate(0), end.getOrdinate(1))
  }
}
