/*
 * Stand-in for GeoTools' ECQL (org.geotools.filter.text.ecql): parses and writes the filter text
 * this project uses. Comparisons (=, <>, <, <=, >, >=), AND/OR/NOT,
 * parentheses, INCLUDE/EXCLUDE, BBOX(p, x1, y1, x2, y2[, 'crs']), INTERSECTS/CONTAINS/WITHIN/EQUALS with
 * WKT literals; property names plain or in double quotes, string and number literals.
 */
package org.geotools.filter.text.ecql

import org.geotools.filter.FilterFactoryImpl
import org.locationtech.jts.geom.{Envelope, Geometry, GeometryFactory}
import org.locationtech.jts.io.{WKTReader, WKTWriter}
import org.opengis.filter._
import org.opengis.filter.expression.{Expression, Literal, PropertyName}
import org.opengis.filter.spatial.{BBOX, BinarySpatialOperator, Contains, Equals, Intersects, Within}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

object ECQL {
  private val defaultFactory = new FilterFactoryImpl
  private val gf = new GeometryFactory
  private val geometryWords = Set("POINT", "LINESTRING", "POLYGON", "MULTIPOINT", "MULTILINESTRING", "MULTIPOLYGON", "GEOMETRYCOLLECTION")
  private val keywords = Set("AND", "OR", "NOT", "INCLUDE", "EXCLUDE",
    "BBOX", "INTERSECTS", "CONTAINS", "WITHIN", "EQUALS") ++ geometryWords

  def toFilter(ecql: String): Filter = toFilter(ecql, defaultFactory)

  /**
   * Reads only the grammar listed in the header; other GeoTools ECQL forms such as LIKE, BETWEEN,
   * IS NULL, IN, functions, arithmetic or DWITHIN fail here. The parse errors this parser raises
   * are IllegalArgumentException, where GeoTools throws CQLException.
   */
  def toFilter(ecql: String, factory: FilterFactory): Filter = new Parser(tokenize(ecql), factory, ecql).parse()

  def toCQL(filter: Filter): String = filter match {
    case _: IncludeFilter => "INCLUDE"
    case _: ExcludeFilter => "EXCLUDE"
    case f: And => f.getChildren.asScala.map(child).mkString(" AND ")
    case f: Or => f.getChildren.asScala.map(child).mkString(" OR ")
    case f: Not => s"NOT (${toCQL(f.getFilter)})"
    case f: PropertyIsEqualTo => binary(f, "=")
    case f: PropertyIsNotEqualTo => binary(f, "<>")
    case f: PropertyIsLessThan => binary(f, "<")
    case f: PropertyIsLessThanOrEqualTo => binary(f, "<=")
    case f: PropertyIsGreaterThan => binary(f, ">")
    case f: PropertyIsGreaterThanOrEqualTo => binary(f, ">=")
    case f: BBOX =>
      val e = f.getExpression2.evaluate(null) match {
        case env: Envelope => env
        case v => org.geotools.filter.FilterSupport.geometry(v).getEnvelopeInternal
      }
      s"BBOX(${expression(f.getExpression1)}, ${num(e.getMinX)}, ${num(e.getMinY)}, ${num(e.getMaxX)}, ${num(e.getMaxY)})"
    case f: Intersects => spatial("INTERSECTS", f)
    case f: Contains => spatial("CONTAINS", f)
    case f: Within => spatial("WITHIN", f)
    case f: Equals => spatial("EQUALS", f)
    // Filters outside the listed kinds, such as LIKE or DWITHIN, cannot be written and throw here,
    // while GeoTools' ECQL.toCQL writes those too.
    case other => throw new IllegalArgumentException(s"Can't write $other as ECQL")
  }

  private def child(f: Filter): String = f match {
    case _: BinaryLogicOperator => s"(${toCQL(f)})"
    case _ => toCQL(f)
  }

  private def binary(f: BinaryComparisonOperator, op: String): String =
    s"${expression(f.getExpression1)} $op ${expression(f.getExpression2)}"

  private def spatial(name: String, f: BinarySpatialOperator): String =
    s"$name(${spatialExpression(f.getExpression1)}, ${spatialExpression(f.getExpression2)})"

  // literal WKT text in a spatial filter is written as the geometry it holds
  private def spatialExpression(e: Expression): String = e match {
    case l: Literal if l.getValue.isInstanceOf[String] =>
      val g = org.geotools.filter.FilterSupport.geometry(l.getValue)
      if (g != null) new WKTWriter().write(g) else expression(e)
    case _ => expression(e)
  }

  private def expression(e: Expression): String = e match {
    case p: PropertyName =>
      val name = p.getPropertyName
      if (name.matches("[A-Za-z_][A-Za-z0-9_]*") && !keywords.contains(name.toUpperCase)) name
      else "\"" + name.replace("\"", "\"\"") + "\""
    case l: Literal => l.getValue match {
      case null => "NULL"
      case g: Geometry => new WKTWriter().write(g)
      case env: Envelope => new WKTWriter().write(gf.toGeometry(env))
      case d: java.lang.Double => num(d)
      case f: java.lang.Float => num(f.doubleValue())
      case n: Number => n.toString
      case b: java.lang.Boolean => b.toString.toUpperCase
      case d: java.util.Date => quote(d.toInstant.toString)
      case v => quote(v.toString)
    }
    case other => throw new IllegalArgumentException(s"Can't write expression $other as ECQL")
  }

  private def num(d: Double): String =
    if (d == Math.rint(d) && !d.isInfinite && Math.abs(d) < 1e15) d.toLong.toString else d.toString

  private def quote(s: String): String = "'" + s.replace("'", "''") + "'"

  // ---- tokens

  private sealed trait Token
  private case class Word(text: String) extends Token
  private case class Quoted(text: String) extends Token
  private case class Str(text: String) extends Token
  private case class Num(value: AnyRef) extends Token
  private case class Geom(value: Geometry) extends Token
  private case class Sym(text: String) extends Token
  private case object End extends Token

  private def tokenize(s: String): IndexedSeq[Token] = {
    val tokens = ArrayBuffer[Token]()
    var i = 0

    def fail(msg: String) = throw new IllegalArgumentException(s"$msg at $i in ECQL: $s")

    def skipSpaces(from: Int): Int = {
      var j = from
      while (j < s.length && Character.isWhitespace(s.charAt(j))) j += 1
      j
    }

    // the WKT runs to the end of its balanced parentheses, or to EMPTY
    def geometryEnd(from: Int): Int = {
      var e = from
      var depth = 0
      var done = false
      while (!done) {
        if (e >= s.length) fail("Unclosed geometry")
        s.charAt(e) match {
          case '(' => depth += 1; e += 1
          case ')' => depth -= 1; e += 1; if (depth == 0) done = true
          case _ if depth == 0 && s.substring(e).toUpperCase.startsWith("EMPTY") => e += 5; done = true
          case _ => e += 1
        }
      }
      e
    }

    while (i < s.length) {
      val c = s.charAt(i)
      if (Character.isWhitespace(c)) i += 1
      else if (c == '\'' || c == '"') {
        val sb = new StringBuilder
        var j = i + 1
        var closed = false
        while (!closed) {
          if (j >= s.length) fail("Unclosed quote")
          if (s.charAt(j) == c) {
            if (j + 1 < s.length && s.charAt(j + 1) == c) { sb.append(c); j += 2 } else { closed = true; j += 1 }
          } else { sb.append(s.charAt(j)); j += 1 }
        }
        tokens += (if (c == '\'') Str(sb.toString) else Quoted(sb.toString))
        i = j
      } else if (Character.isDigit(c) || ((c == '-' || c == '.') && i + 1 < s.length && (Character.isDigit(s.charAt(i + 1)) || s.charAt(i + 1) == '.'))) {
        val m = "^-?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?".r.findFirstIn(s.substring(i)).getOrElse(fail("Bad number"))
        tokens += Num(if (m.exists(ch => ch == '.' || ch == 'e' || ch == 'E')) Double.box(m.toDouble) else Long.box(m.toLong))
        i += m.length
      } else if (Character.isLetter(c) || c == '_') {
        var j = i
        while (j < s.length && (Character.isLetterOrDigit(s.charAt(j)) || "_.:".indexOf(s.charAt(j)) >= 0)) j += 1
        val word = s.substring(i, j)
        val k = skipSpaces(j)
        val rest = s.substring(k).toUpperCase
        if (geometryWords.contains(word.toUpperCase) && (rest.startsWith("(") || rest.matches("(?s)^(EMPTY|ZM|Z|M)\\b.*"))) {
          val e = geometryEnd(k)
          tokens += Geom(new WKTReader(gf).read(s.substring(i, e)))
          i = e
        } else {
          tokens += Word(word)
          i = j
        }
      } else {
        val two = if (i + 1 < s.length) s.substring(i, i + 2) else ""
        if (Set("<=", ">=", "<>", "!=").contains(two)) { tokens += Sym(two); i += 2 }
        else if ("=<>(),".indexOf(c) >= 0) { tokens += Sym(c.toString); i += 1 }
        else fail(s"Unexpected '$c'")
      }
    }
    tokens += End
    tokens.toIndexedSeq
  }

  // ---- grammar: or := and (OR and)*, and := not (AND not)*, not := NOT not | primary

  private class Parser(tokens: IndexedSeq[Token], ff: FilterFactory, text: String) {
    private var pos = 0

    private def peek: Token = tokens(pos)

    private def next(): Token = { val t = tokens(pos); pos += 1; t }

    private def fail(msg: String) = throw new IllegalArgumentException(s"$msg in ECQL: $text")

    private def isWord(t: Token, w: String): Boolean = t match {
      case Word(x) => x.equalsIgnoreCase(w)
      case _ => false
    }

    private def expect(sym: String): Unit = if (next() != Sym(sym)) fail(s"Expected '$sym'")

    def parse(): Filter = {
      val f = or()
      if (peek != End) fail(s"Unexpected $peek")
      f
    }

    private def or(): Filter = {
      val parts = ArrayBuffer(and())
      while (isWord(peek, "OR")) { next(); parts += and() }
      if (parts.size == 1) parts.head else ff.or(parts.asJava)
    }

    private def and(): Filter = {
      val parts = ArrayBuffer(not())
      while (isWord(peek, "AND")) { next(); parts += not() }
      if (parts.size == 1) parts.head else ff.and(parts.asJava)
    }

    private def not(): Filter = if (isWord(peek, "NOT")) { next(); ff.not(not()) } else primary()

    private def primary(): Filter = peek match {
      case Sym("(") =>
        next()
        val f = or()
        expect(")")
        f
      case Word(w) if w.equalsIgnoreCase("INCLUDE") => next(); Filter.INCLUDE
      case Word(w) if w.equalsIgnoreCase("EXCLUDE") => next(); Filter.EXCLUDE
      case Word(w) if tokens(pos + 1) == Sym("(") && Set("BBOX", "INTERSECTS", "CONTAINS", "WITHIN", "EQUALS").contains(w.toUpperCase) =>
        next(); next()
        val e1 = expression()
        expect(",")
        val f = w.toUpperCase match {
          case "BBOX" =>
            val n = (0 until 4).map { k => if (k > 0) expect(","); number() }
            val srs = if (peek == Sym(",")) { next(); next() match { case Str(x) => x; case t => fail(s"Expected CRS text, got $t") } } else null
            ff.bbox(e1, n(0), n(1), n(2), n(3), srs)
          case name =>
            val e2 = expression()
            name match {
              case "INTERSECTS" => ff.intersects(e1, e2)
              case "CONTAINS" => ff.contains(e1, e2)
              case "WITHIN" => ff.within(e1, e2)
              case "EQUALS" => ff.equal(e1, e2)
            }
        }
        expect(")")
        f
      case _ => predicate(expression())
    }

    private def predicate(e1: Expression): Filter = next() match {
      case Sym("=") => ff.equals(e1, expression())
      case Sym("<>") | Sym("!=") => ff.notEqual(e1, expression())
      case Sym("<") => ff.less(e1, expression())
      case Sym("<=") => ff.lessOrEqual(e1, expression())
      case Sym(">") => ff.greater(e1, expression())
      case Sym(">=") => ff.greaterOrEqual(e1, expression())
      case t => fail(s"Unexpected $t")
    }

    private def number(): Double = next() match {
      case Num(n: Number) => n.doubleValue()
      case t => fail(s"Expected a number, got $t")
    }

    private def expression(): Expression = next() match {
      case Word(w) if !keywords.contains(w.toUpperCase) => ff.property(w)
      case Quoted(name) => ff.property(name)
      case Str(v) => ff.literal(v)
      case Num(n) => ff.literal(n)
      case Geom(g) => ff.literal(g)
      case t => fail(s"Expected an expression, got $t")
    }
  }
}
