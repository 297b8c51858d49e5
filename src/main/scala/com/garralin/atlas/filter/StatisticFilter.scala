/*
 * The kinds a statistic filter is reduced to: the statistic equals its value, or is bounded above
 * or below by it.
 */
package com.garralin.atlas.filter

object StatisticFilter extends Enumeration {
  type StatisticFilter = Value
  val EQUALS, LESS_THAN, LESS_THAN_OR_EQUAL_TO, GREATER_THAN, GREATER_THAN_OR_EQUAL_TO = Value
}
