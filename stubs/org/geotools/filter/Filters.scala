/*
 * Stand-in for GeoTools' filter implementations (org.geotools.filter): attribute and literal
 * expressions, the comparison and logic filters, and FilterFactoryImpl. They evaluate for
 * real against SimpleFeatures. Only the members this project (and the ECQL stand-in) calls.
 */
package org.geotools.filter


import org.geotools.filter.spatial.{BBOXImpl, ContainsImpl, EqualsImpl, IntersectsImpl, WithinImpl}
import org.locationtech.jts.geom.{Envelope, Geometry, GeometryFactory}
import org.locationtech.jts.io.WKTReader
import org.opengis.feature.simple.SimpleFeature
import org.opengis.filter._
import org.opengis.filter.expression.{Expression, Literal, PropertyName}
import org.opengis.filter.spatial.{BBOX, Contains, Equals, Intersects, Within}

import scala.collection.JavaConverters._

class AttributeExpressionImpl(name: String) extends PropertyName {
  override def getPropertyName: String = name

  /**
   * Only SimpleFeatures are read here; any other object gives null, while GeoTools resolves names
   * through its property accessors and so reads other kinds of objects too.
   */
  override def evaluate(obj: Any): AnyRef = obj match {
    case sf: SimpleFeature => sf.getAttribute(name)
    case _ => null
  }

  override def equals(other: Any): Boolean = other match {
    case p: PropertyName => p.getPropertyName == name
    case _ => false
  }

  override def hashCode(): Int = name.hashCode

  override def toString: String = name
}

class LiteralExpressionImpl(value: Any) extends Literal {
  override def getValue: AnyRef = value.asInstanceOf[AnyRef]

  override def evaluate(obj: Any): AnyRef = getValue

  override def equals(other: Any): Boolean = other match {
    case l: Literal => java.util.Objects.equals(getValue, l.getValue)
    case _ => false
  }

  override def hashCode(): Int = java.util.Objects.hashCode(getValue)

  override def toString: String = String.valueOf(value)
}

/** Value coercions shared by the filters: numbers, text, dates and geometries. */
object FilterSupport {
  private val gf = new GeometryFactory

  def number(v: AnyRef): Option[java.math.BigDecimal] = v match {
    case d: java.lang.Double if d.isNaN || d.isInfinite => None
    case f: java.lang.Float if f.isNaN || f.isInfinite => None
    case n: Number => scala.util.Try(new java.math.BigDecimal(n.toString)).toOption
    case s: String => scala.util.Try(new java.math.BigDecimal(s.trim)).toOption
    case _ => None
  }

  /**
   * Text counts as a date only as an ISO-8601 instant or as a plain date taken at UTC midnight;
   * GeoTools converts text to dates through its Converters, which accept more formats.
   */
  private def date(v: AnyRef): Option[Long] = v match {
    case d: java.util.Date => Some(d.getTime)
    case s: String => scala.util.Try(java.time.Instant.parse(s).toEpochMilli)
      .orElse(scala.util.Try(java.time.LocalDate.parse(s).atStartOfDay(java.time.ZoneOffset.UTC).toInstant.toEpochMilli)).toOption
    case _ => None
  }

  /** None when either side is null or the two can't be ordered. */
  def compare(a: AnyRef, b: AnyRef): Option[Int] = (a, b) match {
    case (null, _) | (_, null) => None
    case (x: Number, y: Number) =>
      (number(x), number(y)) match {
        case (Some(p), Some(q)) => Some(p.compareTo(q))
        case _ => Some(java.lang.Double.compare(x.doubleValue(), y.doubleValue()))
      }
    case (_: Number, _: String) | (_: String, _: Number) =>
      (number(a), number(b)) match {
        case (Some(p), Some(q)) => Some(p.compareTo(q))
        case _ => Some(a.toString.compareTo(b.toString))
      }
    case (_: java.util.Date, _) | (_, _: java.util.Date) =>
      (date(a), date(b)) match {
        case (Some(p), Some(q)) => Some(java.lang.Long.compare(p, q))
        case _ => None
      }
    case (_: Geometry, _) | (_, _: Geometry) => None
    case (x: Comparable[AnyRef]@unchecked, y) if x.getClass == y.getClass && !x.isInstanceOf[String] => Some(x.compareTo(y))
    case _ => Some(a.toString.compareTo(b.toString))
  }

  def isEqual(a: AnyRef, b: AnyRef): Boolean = (a, b) match {
    case (null, _) | (_, null) => false
    case (x: Geometry, y: Geometry) => x.equalsExact(y)
    case _ => a == b || compare(a, b).contains(0)
  }

  /** A geometry from a geometry, an envelope or WKT text; null otherwise. */
  def geometry(v: AnyRef): Geometry = v match {
    case g: Geometry => g
    case e: Envelope => gf.toGeometry(e)
    case s: String => scala.util.Try(new WKTReader(gf).read(s)).getOrElse(null)
    case _ => null
  }
}

/** A filter on two expressions, equal to a filter of its class on equal expressions: comparisons and spatial filters. */
abstract class BinaryFilterImpl(expr1: Expression, expr2: Expression) extends Filter {
  def getExpression1: Expression = expr1

  def getExpression2: Expression = expr2

  override def equals(other: Any): Boolean = other match {
    case f: BinaryFilterImpl => f.getClass == getClass && f.getExpression1 == expr1 && f.getExpression2 == expr2
    case _ => false
  }

  override def hashCode(): Int = java.util.Objects.hash(getClass, expr1, expr2)

  override def toString: String = s"[ $expr1 ${getClass.getSimpleName} $expr2 ]"
}

abstract class CompareFilterImpl(expr1: Expression, expr2: Expression)
  extends BinaryFilterImpl(expr1, expr2) with BinaryComparisonOperator {
  protected def test(order: Int): Boolean

  override def evaluate(obj: Any): Boolean =
    FilterSupport.compare(expr1.evaluate(obj), expr2.evaluate(obj)).exists(test)
}

class IsEqualsToImpl(expr1: Expression, expr2: Expression)
  extends BinaryFilterImpl(expr1, expr2) with PropertyIsEqualTo {
  override def evaluate(obj: Any): Boolean = FilterSupport.isEqual(expr1.evaluate(obj), expr2.evaluate(obj))
}

class IsNotEqualToImpl(expr1: Expression, expr2: Expression)
  extends BinaryFilterImpl(expr1, expr2) with PropertyIsNotEqualTo {
  override def evaluate(obj: Any): Boolean = {
    val (a, b) = (expr1.evaluate(obj), expr2.evaluate(obj))
    a != null && b != null && !FilterSupport.isEqual(a, b)
  }
}

class IsLessThenImpl(expr1: Expression, expr2: Expression)
  extends CompareFilterImpl(expr1, expr2) with PropertyIsLessThan {
  override protected def test(order: Int): Boolean = order < 0
}

class IsLessThenOrEqualToImpl(expr1: Expression, expr2: Expression)
  extends CompareFilterImpl(expr1, expr2) with PropertyIsLessThanOrEqualTo {
  override protected def test(order: Int): Boolean = order <= 0
}

class IsGreaterThanImpl(expr1: Expression, expr2: Expression)
  extends CompareFilterImpl(expr1, expr2) with PropertyIsGreaterThan {
  override protected def test(order: Int): Boolean = order > 0
}

class IsGreaterThanOrEqualToImpl(expr1: Expression, expr2: Expression)
  extends CompareFilterImpl(expr1, expr2) with PropertyIsGreaterThanOrEqualTo {
  override protected def test(order: Int): Boolean = order >= 0
}

abstract class LogicFilterImpl(children: java.util.List[Filter]) extends BinaryLogicOperator {
  private val filters = java.util.Collections.unmodifiableList(new java.util.ArrayList[Filter](children))

  override def getChildren: java.util.List[Filter] = filters

  override def equals(other: Any): Boolean = other match {
    case f: BinaryLogicOperator => f.getClass == getClass && f.getChildren == filters
    case _ => false
  }

  override def hashCode(): Int = java.util.Objects.hash(getClass, filters)
}

class AndImpl(children: java.util.List[Filter]) extends LogicFilterImpl(children) with And {
  override def evaluate(obj: Any): Boolean = getChildren.asScala.forall(_.evaluate(obj))

  override def toString: String = getChildren.asScala.mkString("[ ", " AND ", " ]")
}

class OrImpl(children: java.util.List[Filter]) extends LogicFilterImpl(children) with Or {
  override def evaluate(obj: Any): Boolean = getChildren.asScala.exists(_.evaluate(obj))

  override def toString: String = getChildren.asScala.mkString("[ ", " OR ", " ]")
}

class NotImpl(filter: Filter) extends Not {
  override def getFilter: Filter = filter

  override def evaluate(obj: Any): Boolean = !filter.evaluate(obj)

  override def equals(other: Any): Boolean = other match {
    case n: Not => n.getFilter == filter
    case _ => false
  }

  override def hashCode(): Int = filter.hashCode() + 1

  override def toString: String = s"[ NOT $filter ]"
}

class FilterFactoryImpl extends FilterFactory {
  override def and(filters: java.util.List[Filter]): And = new AndImpl(filters)

  override def or(filters: java.util.List[Filter]): Or = new OrImpl(filters)

  override def not(filter: Filter): Not = new NotImpl(filter)

  override def equals(expr1: Expression, expr2: Expression): PropertyIsEqualTo = new IsEqualsToImpl(expr1, expr2)

  override def notEqual(expr1: Expression, expr2: Expression): PropertyIsNotEqualTo = new IsNotEqualToImpl(expr1, expr2)

  override def less(expr1: Expression, expr2: Expression): PropertyIsLessThan = new IsLessThenImpl(expr1, expr2)

  override def lessOrEqual(expr1: Expression, expr2: Expression): PropertyIsLessThanOrEqualTo = new IsLessThenOrEqualToImpl(expr1, expr2)

  override def greater(expr1: Expression, expr2: Expression): PropertyIsGreaterThan = new IsGreaterThanImpl(expr1, expr2)

  override def greaterOrEqual(expr1: Expression, expr2: Expression): PropertyIsGreaterThanOrEqualTo = new IsGreaterThanOrEqualToImpl(expr1, expr2)


  override def property(name: String): PropertyName = new AttributeExpressionImpl(name)

  override def literal(value: Any): Literal = new LiteralExpressionImpl(value)

  override def bbox(expr: Expression, minx: Double, miny: Double, maxx: Double, maxy: Double, srs: String): BBOX =
    // The srs argument is ignored, so the box carries no CRS, whereas GeoTools attaches the CRS
    // that srs names to the envelope.
    new BBOXImpl(expr, literal(new Envelope(minx, maxx, miny, maxy)))

  override def intersects(expr1: Expression, expr2: Expression): Intersects = new IntersectsImpl(expr1, expr2)

  override def contains(expr1: Expression, expr2: Expression): Contains = new ContainsImpl(expr1, expr2)

  override def within(expr1: Expression, expr2: Expression): Within = new WithinImpl(expr1, expr2)

  override def equal(expr1: Expression, expr2: Expression): Equals = new EqualsImpl(expr1, expr2)
}
