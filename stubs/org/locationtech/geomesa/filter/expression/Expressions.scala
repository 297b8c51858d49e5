/*
 * Stand-in for GeoMesa's fast filter expressions (org.locationtech.geomesa.filter.expression):
 * property names bound to an attribute index, AND over a Scala sequence, and the comparison
 * shortcuts. Built on the GeoTools filter stand-ins. Only the members this project calls.
 */
package org.locationtech.geomesa.filter.expression

import org.geotools.filter.{AttributeExpressionImpl, IsEqualsToImpl, IsLessThenOrEqualToImpl, AndImpl => GtAndImpl}
import org.opengis.feature.simple.SimpleFeature
import org.opengis.filter.expression.{Expression, PropertyName}
import org.opengis.filter.{Filter, PropertyIsLessThanOrEqualTo}

import scala.collection.JavaConverters._

class AndImpl(children: Seq[Filter]) extends GtAndImpl(children.asJava)

trait FastPropertyName extends PropertyName

object FastPropertyName {

  /** Reads the attribute at index; a negative index falls back to the name. */
  class FastPropertyNameAttribute(name: String, index: Int) extends AttributeExpressionImpl(name) with FastPropertyName {
    override def evaluate(obj: Any): AnyRef = obj match {
      case sf: SimpleFeature if index >= 0 => sf.getAttribute(index)
      case _ => super.evaluate(obj)
    }
  }
}

object FastPropertyIsEqualTo {

  class FastIsEqualTo(exp1: Expression, exp2: Expression) extends IsEqualsToImpl(exp1, exp2)
}

object FastComparisonOperator {
  def lessThanOrEqual(exp1: Expression, exp2: Expression): PropertyIsLessThanOrEqualTo = new IsLessThenOrEqualToImpl(exp1, exp2)
}
