/*
 * Stand-in for GeoTools' spatial filter implementations (org.geotools.filter.spatial): BBOX,
 * INTERSECTS, CONTAINS, WITHIN and EQUALS, evaluated with JTS on geometries, envelopes or WKT text. Only
 * the members this project (and the ECQL stand-in) calls.
 */
package org.geotools.filter.spatial

import org.geotools.filter.{BinaryFilterImpl, FilterSupport}
import org.locationtech.jts.geom.Geometry
import org.opengis.filter.expression.{Expression, Literal}
import org.opengis.filter.spatial.{BBOX, BinarySpatialOperator, Contains, Equals, Intersects, Within}

abstract class GeometryFilterImpl(expr1: Expression, expr2: Expression)
  extends BinaryFilterImpl(expr1, expr2) with BinarySpatialOperator {
  protected def test(g1: Geometry, g2: Geometry): Boolean

  // a literal (often WKT text) is read once, not for every feature
  private def geometryOf(expr: Expression): Any => Geometry = expr match {
    case l: Literal =>
      val g = FilterSupport.geometry(l.getValue)
      _ => g
    case e => obj => FilterSupport.geometry(e.evaluate(obj))
  }

  private val geometry1 = geometryOf(expr1)
  private val geometry2 = geometryOf(expr2)

  override def evaluate(obj: Any): Boolean = {
    val g1 = geometry1(obj)
    val g2 = geometry2(obj)
    g1 != null && g2 != null && test(g1, g2)
  }
}

/** expr2 evaluates to the box, an Envelope or a geometry whose envelope is taken. */
class BBOXImpl(expr1: Expression, expr2: Expression) extends GeometryFilterImpl(expr1, expr2) with BBOX {
  override protected def test(g1: Geometry, g2: Geometry): Boolean = g1.intersects(g1.getFactory.toGeometry(g2.getEnvelopeInternal))
}

class IntersectsImpl(expr1: Expression, expr2: Expression) extends GeometryFilterImpl(expr1, expr2) with Intersects {
  override protected def test(g1: Geometry, g2: Geometry): Boolean = g1.intersects(g2)
}

class ContainsImpl(expr1: Expression, expr2: Expression) extends GeometryFilterImpl(expr1, expr2) with Contains {
  override protected def test(g1: Geometry, g2: Geometry): Boolean = g1.contains(g2)
}

class WithinImpl(expr1: Expression, expr2: Expression) extends GeometryFilterImpl(expr1, expr2) with Within {
  override protected def test(g1: Geometry, g2: Geometry): Boolean = g1.within(g2)
}

class EqualsImpl(expr1: Expression, expr2: Expression) extends GeometryFilterImpl(expr1, expr2) with Equals {
  override protected def test(g1: Geometry, g2: Geometry): Boolean = g1.equalsTopo(g2)
}
