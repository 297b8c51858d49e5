/*
 * Stand-in for GeoAPI's filter expressions (org.opengis.filter.expression, as shipped with
 * GeoTools): property names and literals. Only the members this project calls.
 */
package org.opengis.filter.expression

trait Expression {
  /** The value of this expression for the object, e.g. a feature's attribute value. */
  def evaluate(obj: Any): AnyRef
}

trait PropertyName extends Expression {
  def getPropertyName: String
}

trait Literal extends Expression {
  def getValue: AnyRef
}
