/*
 * Extracts from a geometry, or from several geometries of one feature, only the parts of a chosen
 * dimension: 0 for points, 1 for lines, 2 for polygons. Plain collections are unpacked first,
 * multi-geometries are split through the add visitors into one shared buffer, and parts of any
 * other dimension are dropped. The buffer then becomes a single part, an empty geometry or a
 * matching multi-geometry.
 */
package com.garralin.atlas.data.vector.common.geom

import com.garralin.atlas.data.vector.common.geom.visitor.{LineStringAddVisitor, PointAddVisitor, PolygonAddVisitor}
import org.locationtech.jts.geom._

import scala.collection.mutable

/**
 * 获取目标维度的几何对象
 */
object GeometryDimension {
  /**
   * 获取目标几何对象的指定维度
   */
  def getTargetDimension(geometry: Geometry, dimension: Int,gf:GeometryFactory):Geometry = {
    if (geometry == null || geometry.isEmpty)
      gf.createEmpty(dimension)
    // 如果当前几何是几何集合
    else if (geometry.getClass.getSimpleName == classOf[GeometryCollection].getSimpleName) {
      val numGeometries = geometry.getNumGeometries
      getTargetDimension((0 until numGeometries).map { n => geometry.getGeometryN(n) }, dimension)
    }
    else if (geometry.getDimension == dimension)
      geometry
    else getTargetDimension(Seq(geometry), dimension)
  }

  /**
   * 将几个几何图斑,装换到最高维度
   */
  def getHighDimension(geometries: Seq[Geometry]): Geometry = {
    val dimension = geometries.map(_.getDimension).max
    getTargetDimension(geometries, dimension)
  }

  /**
   * 将同一要素的几个几何对象转到目标维度
   * @param geometries 同一要素的几个几何对象
   * @param dimension 目标维度
   */
  def getTargetDimension(geometries: Seq[Geometry], dimension: Int):Geometry = {
    val gf = geometries.head.getFactory
    val result = mutable.Buffer[Geometry]()
    // Example: a Polygon, a two-part MultiPolygon and a LineString, with dimension 2, leave three
    // polygons in result and drop the line.
    geometries.foreach {
      case polygon:Polygonal =>
        if (dimension == 2) polygon match {
          case pArray: MultiPolygon =>
            VisitGeometry.visitorGeometry(pArray,PolygonAddVisitor(result))
          case p: Polygon => result.append(p)
        }
      case line: Lineal =>
        if (dimension == 1) line match {
          case lineArray: MultiLineString =>
            VisitGeometry.visitorGeometry(lineArray,LineStringAddVisitor(result))
          case l: LineString => result.append(l)
        }
      case point:Puntal =>
        if (dimension == 0)
          point match {
            case multiPoint: MultiPoint =>
              VisitGeometry.visitorGeometry(multiPoint,PointAddVisitor(result))
            case p: Point => result.append(p)
          }
      // A plain collection, also one nested in another, gives up its parts of the dimension.
      case collection: GeometryCollection =>
        val parts = getTargetDimension(collection, dimension, gf)
        (0 until parts.getNumGeometries).map(parts.getGeometryN).filterNot(_.isEmpty).foreach(result.append(_))
    }
    // Continuing the example, three polygons become one MultiPolygon, while a single match is
    // returned alone rather than wrapped.
    if (result.length == 1) result.head
    else if (result.isEmpty) gf.createEmpty(dimension)
    else dimension match {
      case 0 => gf.createMultiPoint(result.map(_.asInstanceOf[Point]).toArray)
      case 1 => gf.createMultiLineString(result.map(_.asInstanceOf[LineString]).toArray)
      case 2 => gf.createMultiPolygon(result.map(_.asInstanceOf[Polygon]).toArray)
    }
  }
}
