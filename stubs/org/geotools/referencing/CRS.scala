/*
 * Stand-in for GeoTools' CRS (org.geotools.referencing): decoding EPSG codes, parsing WKT, looking
 * up EPSG identifiers, comparing CRSs and finding transforms, handed on to Apache SIS and its
 * embedded EPSG database. Geographic and projected CRSs come back as SIS objects that are also
 * Formattable, carry NamedIdentifiers, and (projected) whose conversion's math transform is a
 * MapProjection. Only the members this project calls.
 */
package org.geotools.referencing

import org.apache.sis.io.wkt.WKTFormat
import org.apache.sis.metadata.iso.citation.Citations
import org.apache.sis.referencing.IdentifiedObjects
import org.apache.sis.referencing.crs.{AbstractCRS, DefaultGeographicCRS, DefaultProjectedCRS}
import org.apache.sis.referencing.cs.AxesConvention
import org.apache.sis.referencing.factory.IdentifiedObjectFinder
import org.apache.sis.referencing.operation.DefaultConversion
import org.apache.sis.util.Utilities
import org.geotools.referencing.operation.projection.MapProjection
import org.geotools.referencing.wkt.Formattable
import org.opengis.referencing.{IdentifiedObject, ReferenceIdentifier}
import org.opengis.referencing.crs.{CoordinateReferenceSystem, GeographicCRS, ProjectedCRS}
import org.opengis.referencing.cs.{CartesianCS, EllipsoidalCS}
import org.opengis.referencing.operation.{MathTransform, Projection}

import scala.collection.JavaConverters._

object CRS {

  /**
   * A code such as "EPSG:4547"; longitudeFirst turns the axes to (longitude, latitude) or
   * (easting, northing), keeping the EPSG name and identifiers.
   */
  def decode(code: String, longitudeFirst: Boolean): CoordinateReferenceSystem = {
    val crs = org.apache.sis.referencing.CRS.forCode(code)
    wrap(if (longitudeFirst) toLongitudeFirst(crs) else crs)
  }

  // WKTFormat keeps its warnings (e.g. axes not in EPSG's order) to itself rather than logging them
  def parseWKT(wkt: String): CoordinateReferenceSystem =
    wrap(new WKTFormat(null, null).parseObject(wkt).asInstanceOf[CoordinateReferenceSystem])

  /**
   * "EPSG:code" of the EPSG CRS equal to crs, axis order aside, or null; without fullScan only
   * the identifiers crs declares are tried.
   */
  def lookupIdentifier(crs: IdentifiedObject, fullScan: Boolean): String = {
    val finder = IdentifiedObjects.newFinder("EPSG")
    finder.setIgnoringAxes(true)
    finder.setSearchDomain(
      if (fullScan) IdentifiedObjectFinder.Domain.VALID_DATASET else IdentifiedObjectFinder.Domain.DECLARATION)
    val found = finder.findSingleton(plainObject(crs).asInstanceOf[IdentifiedObject])
    val identifier = if (found == null) null else IdentifiedObjects.getIdentifier(found, Citations.EPSG)
    if (identifier == null) null else "EPSG:" + identifier.getCode
  }

  def equalsIgnoreMetadata(object1: Any, object2: Any): Boolean =
    Utilities.equalsIgnoreMetadata(plainObject(object1), plainObject(object2))

  /**
   * lenient is accepted as is: SIS gives a transform of unknown accuracy, not an error, where
   * datum shift parameters are missing.
   */
  def findMathTransform(sourceCRS: CoordinateReferenceSystem, targetCRS: CoordinateReferenceSystem,
                        lenient: Boolean): MathTransform =
    org.apache.sis.referencing.CRS.findOperation(plain(sourceCRS), plain(targetCRS), null).getMathTransform

  // SIS compares a projected CRS's conversion by its own transform, so it is given the CRS it made
  private def plain(crs: CoordinateReferenceSystem): CoordinateReferenceSystem = crs match {
    case projected: FormattableProjectedCRS => projected.plain
    case other => other
  }

  private def rightHanded(crs: CoordinateReferenceSystem): AbstractCRS =
    AbstractCRS.castOrCopy(crs).forConvention(AxesConvention.RIGHT_HANDED)

  private def toLongitudeFirst(crs: CoordinateReferenceSystem): CoordinateReferenceSystem = crs match {
    case geographic: GeographicCRS =>
      new DefaultGeographicCRS(IdentifiedObjects.getProperties(geographic), geographic.getDatum,
        rightHanded(geographic).getCoordinateSystem.asInstanceOf[EllipsoidalCS])
    case projected: ProjectedCRS =>
      new DefaultProjectedCRS(IdentifiedObjects.getProperties(projected),
        toLongitudeFirst(projected.getBaseCRS).asInstanceOf[GeographicCRS], projected.getConversionFromBase,
        rightHanded(projected).getCoordinateSystem.asInstanceOf[CartesianCS])
    case other => rightHanded(other)
  }

  private def wrap(crs: CoordinateReferenceSystem): CoordinateReferenceSystem = crs match {
    case geographic: GeographicCRS => new FormattableGeographicCRS(geographic)
    case projected: ProjectedCRS => new FormattableProjectedCRS(projected)
    case other => other
  }

  private def plainObject(o: Any): AnyRef = o match {
    case crs: CoordinateReferenceSystem => plain(crs)
    case other => other.asInstanceOf[AnyRef]
  }

  private def named(identifiers: java.util.Set[ReferenceIdentifier]): java.util.Set[ReferenceIdentifier] =
    identifiers.asScala.map(id => new NamedIdentifier(id): ReferenceIdentifier).asJava

  private class FormattableGeographicCRS(crs: GeographicCRS) extends DefaultGeographicCRS(crs) with Formattable {
    override def getIdentifiers: java.util.Set[ReferenceIdentifier] = named(super.getIdentifiers)
  }

  private class FormattableProjectedCRS(val plain: ProjectedCRS) extends DefaultProjectedCRS(plain) with Formattable {

    private lazy val projection: Projection = new ProjectionWithMapProjection(super.getConversionFromBase,
      MapProjection(super.getConversionFromBase, getBaseCRS))

    override def getIdentifiers: java.util.Set[ReferenceIdentifier] = named(super.getIdentifiers)

    override def getConversionFromBase: Projection = projection
  }

  private class ProjectionWithMapProjection(conversion: Projection, mapProjection: MapProjection)
    extends DefaultConversion(conversion) with Projection {
    override def getMathTransform: MathTransform = mapProjection
  }
}
