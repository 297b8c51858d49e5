/*
 * Stand-in for GeoTools' MapProjection (org.geotools.referencing.operation.projection): the math
 * transform of a projected CRS's conversion, from longitude/latitude in degrees to projected
 * coordinates, handed on to the transform Apache SIS built, together with the projection's
 * parameter values under the names of AbstractProvider's descriptors. Only the members this
 * project calls.
 */
package org.geotools.referencing.operation.projection

import org.apache.sis.measure.Units
import org.apache.sis.parameter.ParameterBuilder
import org.apache.sis.metadata.iso.citation.Citations
import org.opengis.geometry.DirectPosition
import org.opengis.parameter.{ParameterDescriptor, ParameterNotFoundException, ParameterValueGroup}
import org.opengis.referencing.crs.GeographicCRS
import org.opengis.referencing.operation.{Conversion, Matrix, MathTransform}

class MapProjection private(transform: MathTransform, parameters: ParameterValueGroup) extends MathTransform {

  def getParameterValues: ParameterValueGroup = parameters

  override def getSourceDimensions: Int = transform.getSourceDimensions

  override def getTargetDimensions: Int = transform.getTargetDimensions

  override def transform(ptSrc: DirectPosition, ptDst: DirectPosition): DirectPosition =
    transform.transform(ptSrc, ptDst)

  override def transform(srcPts: Array[Double], srcOff: Int, dstPts: Array[Double], dstOff: Int, numPts: Int): Unit =
    transform.transform(srcPts, srcOff, dstPts, dstOff, numPts)

  override def transform(srcPts: Array[Float], srcOff: Int, dstPts: Array[Float], dstOff: Int, numPts: Int): Unit =
    transform.transform(srcPts, srcOff, dstPts, dstOff, numPts)

  override def transform(srcPts: Array[Float], srcOff: Int, dstPts: Array[Double], dstOff: Int, numPts: Int): Unit =
    transform.transform(srcPts, srcOff, dstPts, dstOff, numPts)

  override def transform(srcPts: Array[Double], srcOff: Int, dstPts: Array[Float], dstOff: Int, numPts: Int): Unit =
    transform.transform(srcPts, srcOff, dstPts, dstOff, numPts)

  override def derivative(point: DirectPosition): Matrix = transform.derivative(point)

  override def inverse(): MathTransform = transform.inverse()

  override def isIdentity: Boolean = transform.isIdentity

  override def toWKT: String = transform.toWKT

  override def toString: String = transform.toString
}

object MapProjection {

  object AbstractProvider {
    // typed with Scala's Double, so a value read through the descriptor is a Scala Double
    private def descriptor(name: String, defaultValue: Double, unit: javax.measure.Unit[_]): ParameterDescriptor[Double] =
      new ParameterBuilder().addName(Citations.OGC, name).setRequired(false).create(defaultValue, unit)
        .asInstanceOf[ParameterDescriptor[Double]]

    val SEMI_MAJOR: ParameterDescriptor[Double] = descriptor("semi_major", Double.NaN, Units.METRE)
    val CENTRAL_MERIDIAN: ParameterDescriptor[Double] = descriptor("central_meridian", 0, Units.DEGREE)
    val LATITUDE_OF_ORIGIN: ParameterDescriptor[Double] = descriptor("latitude_of_origin", 0, Units.DEGREE)
    // no default: absent unless the projection has it
    val LATITUDE_OF_CENTRE: ParameterDescriptor[Double] = descriptor("latitude_of_center", Double.NaN, Units.DEGREE)
    val SCALE_FACTOR: ParameterDescriptor[Double] = descriptor("scale_factor", 1, Units.UNITY)

    private[projection] val PARAMETERS = new ParameterBuilder().addName(Citations.OGC, "MapProjection")
      .createGroup(SEMI_MAJOR, CENTRAL_MERIDIAN, LATITUDE_OF_ORIGIN, LATITUDE_OF_CENTRE, SCALE_FACTOR)
  }

  /**
   * The conversion's own math transform, which must take longitude/latitude in degrees; values
   * are read from the conversion's parameters by their OGC names, the semi-major axis from the
   * base CRS's ellipsoid.
   */
  def apply(conversion: Conversion, baseCRS: GeographicCRS): MapProjection = {
    val source = conversion.getParameterValues
    val values = AbstractProvider.PARAMETERS.createValue()
    val ellipsoid = baseCRS.getDatum.getEllipsoid
    values.parameter(AbstractProvider.SEMI_MAJOR.getName.getCode)
      .setValue(ellipsoid.getAxisUnit.getConverterTo(Units.METRE).convert(ellipsoid.getSemiMajorAxis))
    Seq(AbstractProvider.CENTRAL_MERIDIAN, AbstractProvider.LATITUDE_OF_ORIGIN,
      AbstractProvider.LATITUDE_OF_CENTRE, AbstractProvider.SCALE_FACTOR).foreach(d => {
      val name = d.getName.getCode
      try {
        val value = source.parameter(name)
        if (value.getValue != null) values.parameter(name).setValue(value.doubleValue(d.getUnit))
      } catch {
        case _: ParameterNotFoundException =>
      }
    })
    new MapProjection(conversion.getMathTransform, values)
  }
}
