// Stands in for GeoTools' org.geotools.jdbc FilterToSQL: turns the parts of a filter that SQL can
// express (comparisons of a column with a value, AND/OR/NOT, BBOX) into a where clause
// with parameters; the other parts are handed back to be evaluated on the rows read.
package org.geotools.jdbc

import org.locationtech.jts.geom.{Envelope, Geometry}
import org.opengis.filter._
import org.opengis.filter.expression.{Literal, PropertyName}
import org.opengis.filter.spatial.BBOX

import scala.collection.JavaConverters._
import scala.util.Try

class FilterToSQL(dialect: SQLDialect, columns: Seq[ColumnInfo]) {

  /** where clause (empty or starting with " WHERE "), its values, and the filters left over */
  def encode(filter: Filter): (String, Seq[AnyRef], Seq[Filter]) = {
    val parts = conjuncts(filter).map(f => f -> toSQL(f))
    val sql = parts.collect { case (_, Some(s)) => s }
    (if (sql.isEmpty) "" else sql.map(_._1).mkString(" WHERE ", " AND ", ""),
      sql.flatMap(_._2), parts.collect { case (f, None) => f })
  }

  private def conjuncts(filter: Filter): Seq[Filter] = filter match {
    case null => Nil
    case f if f == Filter.INCLUDE => Nil
    case and: And => and.getChildren.asScala.flatMap(f => conjuncts(f))
    case f => Seq(f)
  }

  private def column(e: AnyRef): Option[ColumnInfo] = e match {
    case p: PropertyName => columns.find(_.name == p.getPropertyName)
      .orElse(columns.find(_.name.equalsIgnoreCase(p.getPropertyName)))
    case _ => None
  }

  private def toSQL(filter: Filter): Option[(String, Seq[AnyRef])] = filter match {
    case f if f == Filter.INCLUDE => Some(("1 = 1", Nil))
    case f if f == Filter.EXCLUDE => Some(("1 = 0", Nil))
    case and: And => all(and.getChildren.asScala, " AND ")
    case or: Or => all(or.getChildren.asScala, " OR ")
    case not: Not => toSQL(not.getFilter).map { case (s, p) => (s"NOT ($s)", p) }
    case bbox: BBOX => (column(bbox.getExpression1), bbox.getExpression2) match {
      case (Some(c), l: Literal) => envelope(l.getValue).flatMap(e => dialect.bboxFilter(c.name, e, c.srid))
      case _ => None
    }
    case cmp: BinaryComparisonOperator =>
      val op = cmp match {
        case _: PropertyIsEqualTo => "="
        case _: PropertyIsNotEqualTo => "<>"
        case _: PropertyIsLessThan => "<"
        case _: PropertyIsLessThanOrEqualTo => "<="
        case _: PropertyIsGreaterThan => ">"
        case _: PropertyIsGreaterThanOrEqualTo => ">="
        case _ => null
      }
      val flipped = Map("<" -> ">", "<=" -> ">=", ">" -> "<", ">=" -> "<=").withDefault(identity)
      (column(cmp.getExpression1), cmp.getExpression2, column(cmp.getExpression2), cmp.getExpression1) match {
        case _ if op == null => None
        case (Some(c), l: Literal, _, _) => compare(c, op, l)
        case (_, _, Some(c), l: Literal) => compare(c, flipped(op), l)
        case _ => None
      }
    // PropertyIsLike, PropertyIsNull, PropertyIsBetween and spatial operators other than BBOX
    // reach this case and are left to be evaluated on the rows read, unlike GeoTools' FilterToSQL,
    // which writes SQL for these where the dialect's capabilities allow.
    case _ => None
  }

  private def compare(c: ColumnInfo, op: String, literal: Literal): Option[(String, Seq[AnyRef])] =
    if (literal.getValue == null || classOf[Geometry].isAssignableFrom(c.binding)) None
    else Try(SQLDialect.convert(literal.getValue, c.binding)).toOption.map(v => (s"${dialect.quote(c.name)} $op ?", Seq(v)))

  private def all(filters: Seq[Filter], joiner: String): Option[(String, Seq[AnyRef])] = {
    val parts = filters.map(toSQL)
    if (parts.forall(_.isDefined)) Some((parts.map(_.get._1).mkString("(", joiner, ")"), parts.flatMap(_.get._2)))
    else None
  }

  private def envelope(value: AnyRef): Option[Envelope] = value match {
    case e: Envelope => Some(e)
    case g: Geometry => Some(g.getEnvelopeInternal)
    case _ => None
  }
}
