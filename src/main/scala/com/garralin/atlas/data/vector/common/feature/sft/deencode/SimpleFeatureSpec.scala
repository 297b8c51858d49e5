/*
 * The type names of the spec string: a Java binding is written as a short name (String, Integer,
 * Point, ...) and read back from it; a binding without a short name is written as its class name.
 */
package com.garralin.atlas.data.vector.common.feature.sft.deencode

import org.locationtech.jts.geom._

object SimpleFeatureSpec {

  private val TYPES: Seq[(String, Class[_])] = Seq(
    "String" -> classOf[java.lang.String],
    "Integer" -> classOf[java.lang.Integer],
    "Long" -> classOf[java.lang.Long],
    "Double" -> classOf[java.lang.Double],
    "Float" -> classOf[java.lang.Float],
    "Short" -> classOf[java.lang.Short],
    "Byte" -> classOf[java.lang.Byte],
    "Boolean" -> classOf[java.lang.Boolean],
    "BigDecimal" -> classOf[java.math.BigDecimal],
    "BigInteger" -> classOf[java.math.BigInteger],
    "Date" -> classOf[java.util.Date],
    "Timestamp" -> classOf[java.sql.Timestamp],
    "SqlDate" -> classOf[java.sql.Date],
    "Time" -> classOf[java.sql.Time],
    "UUID" -> classOf[java.util.UUID],
    "Bytes" -> classOf[Array[Byte]],
    "List" -> classOf[java.util.List[_]],
    "Map" -> classOf[java.util.Map[_, _]],
    "Point" -> classOf[Point],
    "LineString" -> classOf[LineString],
    "LinearRing" -> classOf[LinearRing],
    "Polygon" -> classOf[Polygon],
    "MultiPoint" -> classOf[MultiPoint],
    "MultiLineString" -> classOf[MultiLineString],
    "MultiPolygon" -> classOf[MultiPolygon],
    "GeometryCollection" -> classOf[GeometryCollection],
    "Geometry" -> classOf[Geometry])

  private val ENCODE: Map[Class[_], String] = TYPES.map(_.swap).toMap

  private val DECODE: Map[String, Class[_]] = TYPES.toMap

  //类型编码
  def typeEncode(clazz: Class[_]): String = ENCODE.getOrElse(clazz, clazz.getName)

  //类型解码
  def typeDecode(typeName: String): Class[_] = DECODE.getOrElse(typeName, Class.forName(typeName))
}
