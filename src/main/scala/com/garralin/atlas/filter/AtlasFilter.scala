/*
 * A statistic filter reduced to its kind and its literal value, read as "statistic <kind> value".
 * simplifyFilter reads a comparison on a property and a literal; bboxSimplifyFilter reads a spatial
 * filter on a property and a geometry literal, where Contains(literal, property) bounds the data's
 * range from above and Contains(property, literal) from below. A literal on the left side turns
 * the comparison around: 5 < count reads as count > 5.
 */
package com.garralin.atlas.filter

import com.garralin.atlas.common.error.NotSupportException
import com.garralin.atlas.filter.StatisticFilter.StatisticFilter
import org.opengis.filter._
import org.opengis.filter.expression.{Expression, Literal}
import org.opengis.filter.spatial.{BinarySpatialOperator, Contains, Equals}

/**
 * 统计过滤器的简化形式
 */
case class AtlasFilter(statisticFilter: StatisticFilter, value: AnyRef)

object AtlasFilter {

  def simplifyFilter(filter: BinaryComparisonOperator): AtlasFilter = {
    val (literalLeft, value) = literalSide(filter.getExpression1, filter.getExpression2)
    val kind = filter match {
      case _: PropertyIsEqualTo => StatisticFilter.EQUALS
      case _: PropertyIsLessThan => if (literalLeft) StatisticFilter.GREATER_THAN else StatisticFilter.LESS_THAN
      case _: PropertyIsLessThanOrEqualTo =>
        if (literalLeft) StatisticFilter.GREATER_THAN_OR_EQUAL_TO else StatisticFilter.LESS_THAN_OR_EQUAL_TO
      case _: PropertyIsGreaterThan => if (literalLeft) StatisticFilter.LESS_THAN else StatisticFilter.GREATER_THAN
      case _: PropertyIsGreaterThanOrEqualTo =>
        if (literalLeft) StatisticFilter.LESS_THAN_OR_EQUAL_TO else StatisticFilter.GREATER_THAN_OR_EQUAL_TO
      case _ => throw NotSupportException(s"不支持当前的统计过滤器:${filter}")
    }
    AtlasFilter(kind, value)
  }

  def bboxSimplifyFilter(filter: BinarySpatialOperator): AtlasFilter = {
    val (literalLeft, value) = literalSide(filter.getExpression1, filter.getExpression2)
    val kind = filter match {
      case _: Equals => StatisticFilter.EQUALS
      case _: Contains => if (literalLeft) StatisticFilter.LESS_THAN else StatisticFilter.GREATER_THAN
      case _ => throw NotSupportException(s"不支持当前的统计过滤器:${filter}")
    }
    AtlasFilter(kind, value)
  }

  private def literalSide(expression1: Expression, expression2: Expression): (Boolean, AnyRef) = {
    (expression1, expression2) match {
      case (literal: Literal, _) => (true, literal.getValue)
      case (_, literal: Literal) => (false, literal.getValue)
      case _ => throw NotSupportException("统计过滤器必须包含一个字面值!")
    }
  }
}
