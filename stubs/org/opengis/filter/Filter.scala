/*
 * Stand-in for GeoAPI's filter interfaces (org.opengis.filter, as shipped with GeoTools): Filter
 * with INCLUDE/EXCLUDE, the binary comparisons, AND/OR/NOT and the filter factory. Only the
 * members this project (and the ECQL stand-in) calls.
 */
package org.opengis.filter

import org.opengis.filter.expression.{Expression, Literal, PropertyName}
import org.opengis.filter.spatial.{BBOX, Contains, Equals, Intersects, Within}

/**
 * Filters are predicates over any object: the two constants answer true or false regardless of
 * input, the comparisons expose their two operand expressions, AND and OR expose child lists, and
 * the factory assembles these from property-name and literal expressions.
 */
trait Filter {
  def evaluate(obj: Any): Boolean
}

trait IncludeFilter extends Filter

trait ExcludeFilter extends Filter

object Filter {
  val INCLUDE: IncludeFilter = new IncludeFilter {
    override def evaluate(obj: Any): Boolean = true

    override def toString: String = "Filter.INCLUDE"
  }

  val EXCLUDE: ExcludeFilter = new ExcludeFilter {
    override def evaluate(obj: Any): Boolean = false

    override def toString: String = "Filter.EXCLUDE"
  }
}

trait BinaryComparisonOperator extends Filter {
  def getExpression1: Expression

  def getExpression2: Expression
}

trait PropertyIsEqualTo extends BinaryComparisonOperator

trait PropertyIsNotEqualTo extends BinaryComparisonOperator

trait PropertyIsLessThan extends BinaryComparisonOperator

trait PropertyIsLessThanOrEqualTo extends BinaryComparisonOperator

trait PropertyIsGreaterThan extends BinaryComparisonOperator

trait PropertyIsGreaterThanOrEqualTo extends BinaryComparisonOperator

trait BinaryLogicOperator extends Filter {
  def getChildren: java.util.List[Filter]
}

trait And extends BinaryLogicOperator

trait Or extends BinaryLogicOperator

trait Not extends Filter {
  def getFilter: Filter
}

trait FilterFactory {
  def and(filters: java.util.List[Filter]): And

  def or(filters: java.util.List[Filter]): Or

  def not(filter: Filter): Not

  def equals(expr1: Expression, expr2: Expression): PropertyIsEqualTo

  def notEqual(expr1: Expression, expr2: Expression): PropertyIsNotEqualTo

  def less(expr1: Expression, expr2: Expression): PropertyIsLessThan

  def lessOrEqual(expr1: Expression, expr2: Expression): PropertyIsLessThanOrEqualTo

  def greater(expr1: Expression, expr2: Expression): PropertyIsGreaterThan

  def greaterOrEqual(expr1: Expression, expr2: Expression): PropertyIsGreaterThanOrEqualTo


  def property(name: String): PropertyName

  def literal(value: Any): Literal

  def bbox(expr: Expression, minx: Double, miny: Double, maxx: Double, maxy: Double, srs: String): BBOX

  def intersects(expr1: Expression, expr2: Expression): Intersects

  def contains(expr1: Expression, expr2: Expression): Contains

  def within(expr1: Expression, expr2: Expression): Within

  def equal(expr1: Expression, expr2: Expression): Equals
}
