/*
 * Stand-in for GeoAPI's spatial filters (org.opengis.filter.spatial, as shipped with GeoTools):
 * BBOX, INTERSECTS, CONTAINS, WITHIN and EQUALS between two expressions. Only the members this project
 * calls.
 */
package org.opengis.filter.spatial

import org.opengis.filter.Filter
import org.opengis.filter.expression.Expression

trait BinarySpatialOperator extends Filter {
  def getExpression1: Expression

  def getExpression2: Expression
}

trait BBOX extends BinarySpatialOperator

trait Intersects extends BinarySpatialOperator

trait Contains extends BinarySpatialOperator

trait Within extends BinarySpatialOperator

trait Equals extends BinarySpatialOperator
