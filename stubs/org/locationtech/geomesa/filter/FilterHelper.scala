/*
 * Stand-in for GeoMesa's FilterHelper (org.locationtech.geomesa.filter): the geometries a filter
 * constrains an attribute to. Only the members this project calls.
 */
package org.locationtech.geomesa.filter

import org.geotools.filter.FilterSupport.geometry
import org.locationtech.jts.geom.Geometry
import org.opengis.feature.simple.SimpleFeatureType
import org.opengis.filter.expression.{Literal, PropertyName}
import org.opengis.filter.spatial.{BBOX, BinarySpatialOperator}
import org.opengis.filter.{And, Filter, Or}

import scala.collection.JavaConverters._

/** Empty values mean the filter puts no bound on the attribute. */
case class FilterValues[T](values: Seq[T]) {
  def nonEmpty: Boolean = values.nonEmpty
}

object FilterHelper {

  /**
   * AND intersects its children's geometries, OR keeps them all (and is unbounded when one child
   * is), spatial filters between the attribute and a literal give that literal (its box for BBOX).
   */
  def extractGeometries(sft: SimpleFeatureType, filter: Filter, attribute: String): FilterValues[Geometry] =
    FilterValues(extract(filter, attribute))

  private def extract(filter: Filter, attribute: String): Seq[Geometry] = filter match {
    case f: And =>
      f.getChildren.asScala.map(extract(_, attribute)).filter(_.nonEmpty).reduceOption { (a, b) =>
        for (x <- a; y <- b) yield x.intersection(y)
      }.getOrElse(Seq.empty)
    case f: Or =>
      val parts = f.getChildren.asScala.map(extract(_, attribute))
      if (parts.exists(_.isEmpty)) Seq.empty else parts.flatten
    case f: BinarySpatialOperator =>
      val literal = (f.getExpression1, f.getExpression2) match {
        case (p: PropertyName, l: Literal) if p.getPropertyName == attribute => l
        case (l: Literal, p: PropertyName) if p.getPropertyName == attribute => l
        case _ => null
      }
      val g = if (literal == null) null else geometry(literal.getValue)
      if (g == null) Seq.empty
      else if (f.isInstanceOf[BBOX]) Seq(g.getFactory.toGeometry(g.getEnvelopeInternal))
      else Seq(g)
    case _ => Seq.empty
  }
}
