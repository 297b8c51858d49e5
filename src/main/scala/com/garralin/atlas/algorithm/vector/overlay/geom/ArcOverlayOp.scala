/*
 * Converts polygon geometries between the JTS model and the Esri geometry model, and runs
 * intersection, union and difference overlays in the latter. The Polygonal overlay picks a
 * precision model, maps it to a cached SpatialReference, converts both inputs with toArcGeometry,
 * runs overlayByArcOp and maps the result back with toJTSGeometry. Spatial references, the
 * operator factory, WKB reader/writer holders and one GeometryFactory are shared object state
 * reused by every call. The transformToArc and transformFromArc pair is a separate WKB-based
 * conversion path.
 */
package com.garralin.atlas.algorithm.vector.overlay.geom

import com.garralin.atlas.common.cache.{AtlasThreadSafeCache, AtlasThreadSafeObj}
import com.esri.core.geometry.{Geometry, GeometryCursor, Line, MultiPoint, Operator, OperatorDifference, OperatorExportToWkb,
  OperatorFactoryLocal, OperatorImportFromWkb, OperatorIntersection, OperatorUnion, Point, Polygon, Polyline,
  SimpleGeometryCursor, SpatialReference}
import org.locationtech.jts.geom.{Coordinate, CoordinateSequence, GeometryFactory, LinearRing, PrecisionModel, Polygonal}
import org.locationtech.jts.io.{WKBReader, WKBWriter}
import org.locationtech.jts.operation.overlayng.{OverlayNG, PrecisionUtil}

import java.nio.ByteBuffer
import scala.collection.mutable.ArrayBuffer

object ArcOverlayOp {
  /**
   * Spatial references keyed by their integer code; the overlay methods create each one on first
   * request and reuse it afterwards.
   */
  val SR_CACHE: AtlasThreadSafeCache[Int, SpatialReference] = AtlasThreadSafeCache[Int, SpatialReference]()
  val OPERATOR_FACTORY: OperatorFactoryLocal = OperatorFactoryLocal.getInstance()
  private val wkbWriterCache = new AtlasThreadSafeObj[WKBWriter]()
  private val wkbReaderCache = new AtlasThreadSafeObj[WKBReader]()
  val gf: GeometryFactory = new GeometryFactory()

  /**
   * Encodes the JTS geometry to WKB with the writer held in wkbWriterCache, creating it on first
   * use, then imports those bytes as a Polygon; input that does not import as a polygon fails the
   * cast.
   */
  def transformToArc(geometry: org.locationtech.jts.geom.Geometry): Polygon = {
    val operatorImport = OperatorFactoryLocal
      .getInstance
      .getOperator(Operator.Type.ImportFromWkb)
      .asInstanceOf[OperatorImportFromWkb]
    operatorImport.execute(0,
      Geometry.Type.Polygon,
      ByteBuffer.wrap(wkbWriterCache.getOrElseUpdate(new WKBWriter()).write(geometry)),
      null).asInstanceOf[Polygon]
  }

  /**
   * Reverse of transformToArc: exports the polygon to WKB and reads it back with the reader held
   * in wkbReaderCache. The result is cast to Polygonal, so it must decode to a JTS Polygon or
   * MultiPolygon.
   */
  def transformFromArc(arcPolygon: Polygon): Polygonal = {
    val operatorExport = OperatorFactoryLocal
      .getInstance
      .getOperator(Operator.Type.ExportToWkb)
      .asInstanceOf[OperatorExportToWkb]
    val byteBuffer = operatorExport.execute(0,
      arcPolygon,
      null)
    val wkb = byteBuffer.array()
    wkbReaderCache.getOrElseUpdate(new WKBReader()).read(wkb).asInstanceOf[Polygonal]
  }

  /**
   * 几何叠加操作
   *
   * @param p1
   * @param p2
   * @param opCode
   * @param pm
   * @return
   */
  def overlay(p1: Geometry,
              p2: Geometry,
              opCode: Int,
              pm: PrecisionModel): Geometry = {
    // The scale picks the reference code: a scale of 1000 is below 10^6 and gives 4496, while 10^6
    // or more gives 4490. This overload takes the scale as given, with no floating check.
    val spatialReference = if (pm.getScale < math.pow(10, 6)) {
      SR_CACHE.apply(4496, (k: Int) => {
        SpatialReference.create(4496)
      })
    } else {
      SR_CACHE.apply(4490, (k: Int) => {
        SpatialReference.create(4490)
      })
    }
    val cursor1: GeometryCursor = new SimpleGeometryCursor(p1)
    val cursor2: GeometryCursor = new SimpleGeometryCursor(p2)
    // Inputs and result stay in the Esri geometry model; no JTS conversion happens here.
    overlayByArcOp(cursor1, cursor2, spatialReference, opCode)
  }

  /**
   * 几何叠加操作
   *
   * @param p1      几何图形
   * @param p2      几何图形
   * @param opCode  叠加操作类型
   * @param pm      精度模型，如果是浮点精度，则需要计算一个最优精度用于构建arc sr
   * @return        arc叠加结果几何
   */
  def overlay(p1: Polygonal,
              p2: Polygonal,
              opCode: Int,
              pm: PrecisionModel): org.locationtech.jts.geom.Geometry = {
    // A floating model has no fixed grid, so a scale is derived from both inputs; for example
    // robust scales 1e8 and 1e6 give 1e6, which is not below 10^6 and so selects 4490.
    val nPm = if (pm.isFloating) {
      getRobustPrecisionModel(p1.asInstanceOf[org.locationtech.jts.geom.Geometry],
        p2.asInstanceOf[org.locationtech.jts.geom.Geometry])
    } else pm
    val spatialReference = if (nPm.getScale < math.pow(10, 6)) {
      SR_CACHE.apply(4496, (k: Int) => {
        SpatialReference.create(4496)
      })
    } else {
      SR_CACHE.apply(4490, (k: Int) => {
        SpatialReference.create(4490)
      })
    }

    val arcP1 = toArcGeometry(p1)
    val arcP2 = toArcGeometry(p2)

    val cursor1: GeometryCursor = new SimpleGeometryCursor(arcP1)
    val cursor2: GeometryCursor = new SimpleGeometryCursor(arcP2)
    val result = overlayByArcOp(cursor1, cursor2, spatialReference, opCode)
    // Empty or unknown results come back as an empty JTS geometry, not null, unless toJTSGeometry
    // sees an empty input.
    toJTSGeometry(result)
  }

  /**
   * 依据输入计算一个适合arc叠加分析的精度模型
   * @param geometries  几何集合
   * @return
   */
  def getRobustPrecisionModel(geometries: org.locationtech.jts.geom.Geometry*): PrecisionModel = {
    // A single geometry gets PrecisionUtil.robustPM directly; otherwise the smallest robust scale
    // wins, so the coarsest grid fits every input.
    if (geometries.length == 1) {
      val geometry = geometries(0)
      PrecisionUtil.robustPM(geometry)
    } else {
      val pScale = geometries.map(a => {
        PrecisionUtil.robustScale(a)
      }).min
      new PrecisionModel(pScale)
    }
  }

  /**
   * 转换为jts的几何
   *
   * @param arcGeometry
   * @return
   */
  def toJTSGeometry(arcGeometry: Geometry): org.locationtech.jts.geom.Geometry = {
    var jtsGeom: org.locationtech.jts.geom.Geometry = null
    if (arcGeometry != null) {
      // An empty input returns null at once, while a null input or an Unknown type falls through
      // to the empty geometry below. Types other than those listed throw a MatchError.
      if (arcGeometry.isEmpty) {
        return null
      } else {
        arcGeometry.getType match {
          case Geometry.Type.Polygon => {
            jtsGeom = toPolygon(arcGeometry.asInstanceOf[Polygon])
          }
          case Geometry.Type.Polyline => {
            jtsGeom = toPolyline(arcGeometry.asInstanceOf[Polyline])
          }
          case Geometry.Type.Line => {
            jtsGeom = toLine(arcGeometry.asInstanceOf[Line])
          }
          case Geometry.Type.Point => {
            jtsGeom = toPoint(arcGeometry.asInstanceOf[Point])
          }
          case Geometry.Type.MultiPoint => {
            jtsGeom = toMultiPoint(arcGeometry.asInstanceOf[MultiPoint])
          }
          case Geometry.Type.Unknown => {
            null
          }
        }
      }
    }
    if (jtsGeom == null){
      jtsGeom = gf.createEmpty(2)
    }
    jtsGeom
  }

  /**
   * arc polygon转jts的polygon
   * 注意：此处需要依据jts的规范重新构建polygon的内外环
   *
   * @param arcPolygon
   * @return
   */
  def toPolygon(arcPolygon: Polygon): org.locationtech.jts.geom.Geometry = {
    val lineCount = arcPolygon.getPathCount
    if (lineCount == 0) {
      gf.createEmpty(2)
    }

    // One slot per exterior ring; each pairs the shell with the holes that follow it.
    val linearRings: Array[(LinearRing, java.util.List[LinearRing])] = Array.ofDim(arcPolygon.getExteriorRingCount)
    var currentPolygonIndex = -1
    for (index <- 0 until lineCount) {
      val start = arcPolygon.getPathStart(index)
      val end = arcPolygon.getPathEnd(index)

      // One extra slot closes the ring, because JTS rings repeat the first coordinate at the end;
      // a path with start 0 and end 4 fills indices 0 to 3 from points 0 to 3 and index 4 with a
      // copy of point 0.
      val coordinates = Array.ofDim[Coordinate](end - start + 1)

      var i = start
      while (i < end) {
        val arcPoint = arcPolygon.getPoint(i)
        coordinates(i - start) = new Coordinate(arcPoint.getX, arcPoint.getY)
        i += 1
      }
      coordinates(coordinates.length - 1) = new Coordinate(coordinates.head.getX, coordinates.head.getY)

      val linearRing = gf.createLinearRing(coordinates)
      // Relies on each interior path coming after its exterior path, so a hole is attached to the
      // most recent shell.
      if (arcPolygon.isExteriorRing(index)) {
        currentPolygonIndex += 1
        linearRings(currentPolygonIndex) = (linearRing, new java.util.ArrayList[LinearRing]())
      } else {
        linearRings(currentPolygonIndex)._2.add(linearRing)
      }
    }

    // A single shell yields a Polygon; several yield a MultiPolygon in path order.
    if (linearRings.length == 1) {
      gf.createPolygon(linearRings.head._1, linearRings.head._2.toArray(new Array[LinearRing](linearRings.head._2.size())))
    } else {
      val polygons = new Array[org.locationtech.jts.geom.Polygon](linearRings.length)
      linearRings.indices.foreach(i => {
        polygons(i) = gf.createPolygon(linearRings(i)._1, linearRings(i)._2.toArray(new Array[LinearRing](linearRings(i)._2.size())))
      })
      gf.createMultiPolygon(polygons)
    }
  }

  def toPolyline(arcPolyline: Polyline): org.locationtech.jts.geom.Geometry = {
    val pathCount = arcPolyline.getPathCount

    if (pathCount == 0) {
      gf.createEmpty(1)
    }

    val lineStrings: Array[org.locationtech.jts.geom.LineString] = Array.ofDim(pathCount)
    for (index <- 0 until pathCount) {
      val start = arcPolyline.getPathStart(index)
      val end = arcPolyline.getPathEnd(index)
      // Unlike polygon paths, polylines are open, so exactly end minus start coordinates are
      // copied with no closing point.
      val coordinates = Array.ofDim[Coordinate](end - start)
      var i = start
      while (i < end) {
        val arcPoint = arcPolyline.getPoint(i)
        coordinates(i - start) = new Coordinate(arcPoint.getX, arcPoint.getY)
        i += 1
      }
      lineStrings(index) = gf.createLineString(coordinates)
    }
    // Always returns a MultiLineString, even for a single path.
    gf.createMultiLineString(lineStrings)
  }

  /**
   * Only the two end points are kept, giving a two-vertex LineString.
   */
  def toLine(arcLine: Line): org.locationtech.jts.geom.LineString = {
    val startPoint = new Coordinate(arcLine.getStartX, arcLine.getStartY)
    val endPoint = new Coordinate(arcLine.getEndX, arcLine.getEndY)
    gf.createLineString(Array[Coordinate](startPoint, endPoint))
  }

  def toPoint(arcPoint: Point): org.locationtech.jts.geom.Point = {
    gf.createPoint(new Coordinate(arcPoint.getX, arcPoint.getY))
  }

  def toMultiPoint(arcMultiPoint: MultiPoint): org.locationtech.jts.geom.MultiPoint = {
    val pointCount = arcMultiPoint.getPointCount
    val points = new ArrayBuffer[org.locationtech.jts.geom.Point]()
    for (index <- 0 until pointCount) {
      val arcPoint = arcMultiPoint.getPoint(index)
      val point = gf.createPoint(new Coordinate(arcPoint.getX, arcPoint.getY))
      points.append(point)
    }
    // Points keep the order of their indices; an empty multipoint gives an empty JTS MultiPoint.
    gf.createMultiPoint(points.toArray)
  }

  /**
   * 使用arc进行几何叠加分析
   *
   * @param cursor1 几何游标
   * @param cursor2 几何游标
   * @return
   */
  def overlayByArcOp(cursor1: GeometryCursor,
                     cursor2: GeometryCursor,
                     sr: SpatialReference,
                     opCode: Int): Geometry = {
    // opCode uses the OverlayNG constants; any code other than these three throws a MatchError.
    opCode match {
      case OverlayNG.INTERSECTION => {
        val operatorIntersection = OPERATOR_FACTORY
          .getOperator(Operator.Type.Intersection).asInstanceOf[OperatorIntersection]
        val outputGeoms = operatorIntersection.execute(cursor1, cursor2, sr, null)
        // Only the first geometry of the output cursor is returned.
        outputGeoms.next()
      }
      case OverlayNG.UNION => {
        val operatorUnion = OPERATOR_FACTORY.getOperator(Operator.Type.Union).asInstanceOf[OperatorUnion]
        // Union takes a single cursor, so the first geometry from each input cursor is read and
        // combined into one cursor of two geometries.
        val cursors = new SimpleGeometryCursor(Array[Geometry](cursor1.next(), cursor2.next()))
        val outputGeoms = operatorUnion.execute(cursors, sr, null)
        outputGeoms.next()
      }
      case OverlayNG.DIFFERENCE => {
        val operatorDifference = OPERATOR_FACTORY
          .getOperator(Operator.Type.Difference).asInstanceOf[OperatorDifference]
        // Operand order matters: the result is cursor1 minus cursor2.
        val outputGeoms = operatorDifference.execute(cursor1, cursor2, sr, null)
        outputGeoms.next()
      }
    }
  }

  /**
   * 转换为arc的polygon
   *
   * @param polygonal jts的多边形
   * @return
   */
  def toArcGeometry(polygonal: Polygonal): Polygon = {
    // An empty input gives an empty Polygon, so the overlay still receives a valid operand.
    if (polygonal.asInstanceOf[org.locationtech.jts.geom.Geometry].isEmpty) {
      return new Polygon()
    }
    val polygons = new ArrayBuffer[org.locationtech.jts.geom.Polygon]()
    polygonal match {
      case polygon: org.locationtech.jts.geom.Polygon => {
        polygons.append(polygon)
      }
      // Member polygons are flattened in index order, so the MultiPolygon becomes one polygon with
      // many paths.
      case polygon: org.locationtech.jts.geom.MultiPolygon => {
        val limit = polygon.getNumGeometries
        for (index <- 0 until limit) {
          polygons.append(polygon.getGeometryN(index).asInstanceOf[org.locationtech.jts.geom.Polygon])
        }
      }
    }
    toArcGeometry(polygons)
  }

  /**
   * 转换为arc的polygon
   *
   * @param polygons jts的polygon集合
   * @return
   */
  def toArcGeometry(polygons: Seq[org.locationtech.jts.geom.Polygon]): Polygon = {
    val arcPolygon = new Polygon()
    for (polygonIndex <- polygons.indices) {
      // arc以顺时针环为外环、逆时针环为内环，norm后shell顺时针、holes逆时针
      val polygon = polygons(polygonIndex).norm().asInstanceOf[org.locationtech.jts.geom.Polygon]
      val exteriorRing = polygon.getExteriorRing
      // Each shell is written before its holes, the order toPolygon later relies on when it
      // regroups rings.
      addCoordinateSequence(exteriorRing.getCoordinateSequence, arcPolygon)
      val numInteriorRing = polygon.getNumInteriorRing
      for (index <- 0 until numInteriorRing) {
        val linearRing = polygon.getInteriorRingN(index)
        addCoordinateSequence(linearRing.getCoordinateSequence, arcPolygon)
      }
    }
    arcPolygon
  }

  /**
   * 添加coordinateSequence,按传入的方向写入，方向由toArcGeometry规整
   *
   * @param cs
   * @param arcPolygon
   */
  def addCoordinateSequence(cs: CoordinateSequence, arcPolygon: Polygon): Unit = {
    arcPolygon.startPath(cs.getX(0), cs.getY(0))
    // JTS rings repeat the first coordinate as the last one, so the loop stops before it; for five
    // coordinates it starts at index 0, draws lines to 1, 2 and 3, and closePathWithLine supplies
    // the closing segment.
    val limit = cs.size() - 1
    var i = 1
    while (i < limit) {
      val coordinate = cs.getCoordinate(i)
      arcPolygon.lineTo(coordinate.x, coordinate.y)
      i += 1
    }
    arcPolygon.closePathWithLine()
  }
}
