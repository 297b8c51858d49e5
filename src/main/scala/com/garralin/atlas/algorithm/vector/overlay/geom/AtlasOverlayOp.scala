/*
 * Wraps JTS overlay (intersection, difference, union) and buffering for vector geometries, with
 * shortcuts for empty or disjoint inputs and a recovery path when an overlay fails. The
 * intersection, difference and union methods all lead into overlay or unionBase. These first try a
 * strict OverlayNG run, then repair invalid inputs with topoFix and retry through OverlayNGRobust.
 * Every result then passes through getFilterResult, which reduces area-on-area results by
 * dimension. Overloads without a tolerance flag read HAS_TOLERANCE, which is fixed once when the
 * object initialises. splitGeometry and clipEnvelope reuse intersection to cut large geometries
 * into quadrants.
 */
package com.garralin.atlas.algorithm.vector.overlay.geom

import com.garralin.atlas.common.config.AtlasSystemProperties
import com.garralin.atlas.common.error.{NotSupportException, UnCatchException}
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.vector.common.geom.GeometryDimension
import org.apache.commons.lang3.exception.ExceptionUtils
import org.locationtech.jts.geom.util.{GeometryCollectionMapper, GeometryFixer, GeometryMapper}
import org.locationtech.jts.geom.{Coordinate, Envelope, Geometry, GeometryCollection, GeometryFactory, Lineal, Polygonal, PrecisionModel, TopologyException}
import org.locationtech.jts.operation.buffer.{BufferOp, BufferParameters}
import org.locationtech.jts.operation.overlay.OverlayOp
import org.locationtech.jts.operation.overlayng.{OverlayNG, OverlayNGRobust, UnaryUnionNG}

object AtlasOverlayOp extends LazyLogging{
  /**
   * Read once from the system property when the object initialises. It is false when the property
   * is unset, and a value that is not a boolean string makes initialisation throw.
   */
  val HAS_TOLERANCE = new AtlasSystemProperties.SystemProperty("atlas.vector.algorithm.tolerance.enable").option.exists(_.toBoolean)

  def intersection(a: Geometry, b: Geometry, precisionModel: PrecisionModel, hasTolerance: Boolean): Geometry = {
    if (a.isEmpty || b.isEmpty)
      // Emptiness is checked before the envelope test, and the empty result is built from a's
      // factory.
      return OverlayOp.createEmptyResult(OverlayOp.INTERSECTION, a, b, a.getFactory)

    // disjoint envelopes give an empty result
    if (!a.getEnvelopeInternal.intersects(b.getEnvelopeInternal)) {
      return OverlayOp.createEmptyResult(OverlayOp.INTERSECTION, a, b, a.getFactory)
    }

    // Only a geometry whose runtime class is exactly GeometryCollection is handled member by
    // member. MultiPolygon and the other multi types have different simple names, so they go
    // straight to overlay. Each member is intersected with b recursively, and the mapper puts the
    // results back into a collection.
    if (a.getClass.getSimpleName.equals("GeometryCollection")) {
      return GeometryCollectionMapper.map(
        a.asInstanceOf[GeometryCollection],
        new GeometryMapper.MapOp() {
          override def map(g: Geometry): Geometry = intersection(g, b,precisionModel,hasTolerance)
        })
    }

    overlay(a, b, OverlayNG.INTERSECTION, precisionModel,hasTolerance)
  }

  def intersection(a: Geometry, b: Geometry, precisionModel: PrecisionModel): Geometry = {
    intersection(a, b, precisionModel, HAS_TOLERANCE)
  }

  /**
   * Same steps as the four-argument version, but it overlays in a's own precision model and gets
   * HAS_TOLERANCE through the four-argument overlay.
   */
  def intersection(a: Geometry, b: Geometry): Geometry = {
    if (a.isEmpty || b.isEmpty)
      return OverlayOp.createEmptyResult(OverlayOp.INTERSECTION, a, b, a.getFactory)

    // disjoint envelopes give an empty result
    if (!a.getEnvelopeInternal.intersects(b.getEnvelopeInternal)) {
      return OverlayOp.createEmptyResult(OverlayOp.INTERSECTION, a, b, a.getFactory)
    }

    if (a.getClass.getSimpleName.equals("GeometryCollection")) {
      return GeometryCollectionMapper.map(
        a.asInstanceOf[GeometryCollection],
        new GeometryMapper.MapOp() {
          override def map(g: Geometry): Geometry = intersection(g, b)
        })
    }

    overlay(a, b, OverlayNG.INTERSECTION, a.getPrecisionModel)
  }

  def difference(a: Geometry, b: Geometry): Geometry = {
    if (a.isEmpty)
      return OverlayOp.createEmptyResult(OverlayOp.DIFFERENCE, a, b, a.getFactory)
    // The result is a copy, so changing it never touches the input a.
    if (b.isEmpty) return a.copy
    // Unlike intersection there is no member-by-member path, so an exact GeometryCollection on
    // either side raises NotSupportException.
    if (a.getClass.getSimpleName.equals("GeometryCollection")) {
      val msg = s"无法处理GeometryCollection类型的difference!"
      throw new NotSupportException(msg)
    }
    if (b.getClass.getSimpleName.equals("GeometryCollection")) {
      val msg = s"无法处理GeometryCollection类型的difference!"
      throw new NotSupportException(msg)
    }

    overlay(a, b, OverlayNG.DIFFERENCE, a.getPrecisionModel)
  }

  def difference(a: Geometry, b: Geometry, precisionModel: PrecisionModel,hasTolerance: Boolean): Geometry = {
    if (a.isEmpty)
      return OverlayOp.createEmptyResult(OverlayOp.DIFFERENCE, a, b, a.getFactory)
    if (b.isEmpty) return a.copy
    if (a.getClass.getSimpleName.equals("GeometryCollection")) {
      val msg = s"无法处理GeometryCollection类型的difference!"
      throw new NotSupportException(msg)
    }
    if (b.getClass.getSimpleName.equals("GeometryCollection")) {
      val msg = s"无法处理GeometryCollection类型的difference!"
      throw new NotSupportException(msg)
    }

    overlay(a, b, OverlayNG.DIFFERENCE, precisionModel,hasTolerance)
  }

  def difference(a: Geometry, b: Geometry, precisionModel: PrecisionModel): Geometry = {
    difference(a, b, precisionModel, HAS_TOLERANCE)
  }

  /**
   * Uses the first geometry's precision model for the whole union, and hands the full list to
   * unionBase in one call rather than folding it pairwise.
   */
  def union(geometries: Seq[Geometry]): Geometry = {
    if (geometries.nonEmpty) {
      unionBase(geometries, geometries.head.getPrecisionModel)
    } else {
      new GeometryFactory().createGeometryCollection()
    }
  }

  def union(geometries: Seq[Geometry], pm: PrecisionModel): Geometry = {
    if (geometries.nonEmpty) {
      unionBase(geometries, pm)
    } else {
      new GeometryFactory(pm).createGeometryCollection()
    }
  }

  /**
   * Codes for buffer's side_type. A value outside these four matches no case in buffer.
   */
  object SideType {
    val FULL = 0
    val LEFT = 1
    val RIGHT = 2
    val OUTSIDE_ONLY = 3
  }

  object EndType {
    val ROUND = 1 //BufferParameters.CAP_ROUND
    val FLAT = 2 //BufferParameters.CAP_FLAT
  }

  /**
   * end_type goes straight in as the JTS end-cap style. pm is used only by OUTSIDE_ONLY, for its
   * difference step.
   */
  def buffer(geometry: Geometry, distance: Double, end_type: Int, side_type: Int, pm: PrecisionModel): Geometry = {
    val bufferParameters = new BufferParameters
    bufferParameters.setEndCapStyle(end_type)
    side_type match {
      case SideType.FULL =>
        BufferOp.bufferOp(geometry, distance, bufferParameters)
      case SideType.LEFT =>
        geometry match {
          case lineal: Lineal =>
            // Single-sided buffering applies only to lines, and the sign picks the side. LEFT
            // forces a positive distance, so -5 becomes 5. Non-lineal inputs ignore the side and
            // get an ordinary buffer with the distance as given.
            bufferParameters.setSingleSided(true)
            BufferOp.bufferOp(geometry, distance.abs, bufferParameters)
          case _ =>
            BufferOp.bufferOp(geometry, distance, bufferParameters)
        }
      case SideType.RIGHT =>
        geometry match {
          case lineal: Lineal =>
            bufferParameters.setSingleSided(true)
            // RIGHT forces a negative distance, so 5 becomes -5 and the band lies on the other
            // side of the line.
            BufferOp.bufferOp(geometry, -distance.abs, bufferParameters)
          case _ =>
            BufferOp.bufferOp(geometry, distance, bufferParameters)
        }
      case SideType.OUTSIDE_ONLY =>
        geometry match {
          case polygonal: Polygonal =>
            // The buffer minus the original polygon leaves only the outside band. With distance 2
            // around a 10×10 square, the result is a band 2 wide with the square as its hole. The
            // difference step follows HAS_TOLERANCE.
            val bufferGeometry = BufferOp.bufferOp(geometry, distance, bufferParameters)
            difference(bufferGeometry, geometry, pm)
          case _ =>
            val msg = s"非多边形类型不支持当前边缓存类型:OUTSIDE_ONLY!"
            throw new NotSupportException(msg)
        }
    }
  }

  /**
   * geometries are the caller's original inputs, not the repaired ones, so the dimension test
   * reflects what was passed in. Intersection and difference check only the first two entries.
   * Union requires every entry to be dimension 2, so a polygon unioned with a line leaves the
   * result unfiltered.
   */
  def getFilterResult(overlay_type: Int, geometries: Seq[Geometry], resultGeometry: Geometry): Geometry = {
    overlay_type match {
      case OverlayNG.INTERSECTION =>
        if (geometries.head.getDimension == 2 && geometries(1).getDimension == 2) {
          // Two area inputs: the result is passed to GeometryDimension.getTargetDimension with
          // target 2 and the first input's factory.
          GeometryDimension.getTargetDimension(resultGeometry, 2, geometries.head.getFactory)
        } else {
          resultGeometry
        }
      case OverlayNG.UNION =>
        val distinctDimension = geometries.map(_.getDimension).distinct
        if (distinctDimension.length == 1 && distinctDimension.head == 2) {
          GeometryDimension.getTargetDimension(resultGeometry, 2, geometries.head.getFactory)
        } else {
          resultGeometry
        }
      case OverlayNG.DIFFERENCE =>
        if (geometries.head.getDimension == 2 && geometries(1).getDimension == 2) {
          GeometryDimension.getTargetDimension(resultGeometry, 2, geometries.head.getFactory)
        } else {
          resultGeometry
        }
    }
  }

  /**
   * Default threshold for callers of splitGeometry; splitGeometry itself takes the limit as a
   * parameter.
   */
  val SPLIT_LIMIT = 100

  /**
   * Depth-first quadtree split. A geometry with at most splitLimit points is appended to results
   * as it is. Otherwise it is clipped to each quarter of envelope, and each piece recurses with
   * that quarter as its envelope. With a 250-point polygon and limit 100, each quarter clip is
   * tested again, and any piece still above 100 points is split again. Parts outside envelope are
   * lost by the clips, and pieces arrive in NW, NE, SE, SW order at every level.
   */
  def splitGeometry(geometry: Geometry, envelope: Envelope, pm: PrecisionModel,
                    results: java.util.List[Geometry], splitLimit: Int): Unit = {
    // Null or empty pieces, such as a clip of a quarter that misses the geometry, add nothing.
    if (geometry != null && !geometry.isEmpty) {
      if (geometry.getNumPoints <= splitLimit) {
        results.add(geometry)
      } else {
        // 4分切分
        val minX = envelope.getMinX
        val maxX = envelope.getMaxX
        val minY = envelope.getMinY
        val maxY = envelope.getMaxY

        // Midpoints cut the box into four equal quarters. For x 0..10 and y 0..4, NW covers x 0..5
        // and y 2..4.
        val NW = new Envelope(minX, (minX + maxX) / 2, (minY + maxY) / 2, maxY)
        val NE = new Envelope((minX + maxX) / 2, maxX, (minY + maxY) / 2, maxY)
        val SE = new Envelope((minX + maxX) / 2, maxX, minY, (minY + maxY) / 2)
        val SW = new Envelope(minX, (minX + maxX) / 2, minY, (minY + maxY) / 2)

        //这里有可能随着递归，出现切分后的geometry不符合true == a.getEnvelopeInternal.intersects(b.getEnvelopeInternal)
        //导致直接返回空，看具体应用是否会有影响
        splitGeometry(clipEnvelope(geometry, NW, pm), NW, pm, results, splitLimit)
        splitGeometry(clipEnvelope(geometry, NE, pm), NE, pm, results, splitLimit)
        splitGeometry(clipEnvelope(geometry, SE, pm), SE, pm, results, splitLimit)
        splitGeometry(clipEnvelope(geometry, SW, pm), SW, pm, results, splitLimit)
      }
    }
  }

  def clipEnvelope(geometry: Geometry, envelope: Envelope, pm: PrecisionModel): Geometry = {
    // Clipping always runs without tolerance, whatever HAS_TOLERANCE says. Because it goes through
    // intersection, a box that misses the geometry returns empty at once.
    intersection(geometry, toGeometry(envelope, geometry.getFactory), pm, false)
  }

  /**
   * Builds a ring from the envelope's corners, repeating the first corner to close it, with no
   * holes.
   */
  def toGeometry(envelope: Envelope, gf: GeometryFactory): Geometry = {
    gf.createPolygon(
      gf.createLinearRing(Array[Coordinate](
        new Coordinate(envelope.getMinX, envelope.getMinY),
        new Coordinate(envelope.getMinX, envelope.getMaxY),
        new Coordinate(envelope.getMaxX, envelope.getMaxY),
        new Coordinate(envelope.getMaxX, envelope.getMinY),
        new Coordinate(envelope.getMinX, envelope.getMinY))),null)
  }

  /**
   * Three stages. First a strict OverlayNG run in pm. On any failure, a retry on repaired inputs
   * through OverlayNGRobust. If that retry throws a TopologyException, an empty geometry of the
   * lower input dimension. isUseArc reaches only the first attempt, through setUseArc.
   */
  def overlay(geom0: Geometry, geom1: Geometry, opCode: Int,
                      pm: PrecisionModel, isUseArc: Boolean): Geometry = {
    var result: Geometry = null
    try {
      val ov = new OverlayNG(geom0, geom1, pm, opCode)
      ov.setUseArc(isUseArc)
      ov.setStrictMode(true)
      result = ov.getResult()
    } catch {
      // Catches every Throwable, not only topology errors, so any failure of the first attempt
      // leads to the repair path.
      case _: Throwable =>
        try {
          //1.先修复
          val gg0 = topoFix(geom0)
          val gg1 = topoFix(geom1)

          //2.调用snap算法
          result = if (pm.isFloating) OverlayNGRobust.overlay(gg0, gg1, opCode) else OverlayNG.overlay(gg0, gg1, opCode, pm)
        } catch {
          case topologyException: TopologyException =>
            logger.error(s"叠加模式:$opCode, 拓扑错误:${ExceptionUtils.getMessage(topologyException)}")
            logger.error(s"叠加模式:$opCode, 错误的图斑:${geom0.toText},${geom1.toText}")
            // For a polygon against a line this is an empty geometry of dimension 1 from geom0's
            // factory. It still passes through getFilterResult.
            result = geom0.getFactory().createEmpty(Math.min(geom0.getDimension, geom1.getDimension))
          case e: Throwable =>
            val msg = s"叠加模式:$opCode, 未知错误"
            // Any error other than a topology error in the retry is wrapped together with the
            // operation code and rethrown.
            throw new UnCatchException(msg, e)
        }
    }

    getFilterResult(opCode, Seq(geom0, geom1), result)
  }

  def overlay(geom0: Geometry, geom1: Geometry, opCode: Int, pm: PrecisionModel): Geometry = {
    overlay(geom0, geom1, opCode, pm, HAS_TOLERANCE)
  }

  /**
   * Valid inputs are returned unchanged. An invalid one goes through GeometryFixer, then through
   * buffer(0.0) if it is still invalid. If the fixer throws, buffer(0.0) is applied to the
   * original instead.
   */
  private def topoFix(g: Geometry): Geometry = {
    var result = g
    if(!result.isValid){
      try{
        result = GeometryFixer.fix(result)
        if(!result.isValid){
          result = result.buffer(0.0)
        }
      }catch {
        case _: Throwable =>
          result = g.buffer(0.0)
      }
    }

    result
  }

  /**
   * Unions the whole sequence in one OverlayNGRobust call. On a TopologyException it logs the
   * inputs and falls back to GeometryDimension.getHighDimension of them. Other errors are wrapped
   * in UnCatchException. Either way the result goes through getFilterResult with the union rule.
   */
  def unionBase(geometries: Seq[Geometry], precisionModel: PrecisionModel): Geometry = {
    import scala.collection.JavaConverters._
    var result: Geometry = null
    try{
      result = if (precisionModel.isFloating) OverlayNGRobust.union(geometries.asJava) else UnaryUnionNG.union(geometries.asJava, precisionModel)
    } catch {
      case topologyException: TopologyException =>
        logger.error(s"联合拓扑错误:${ExceptionUtils.getMessage(topologyException)}")
        logger.error(s"错误联合的图斑:${geometries.map(_.toText()).mkString(",")}")
        result = GeometryDimension.getHighDimension(geometries)
      case e: Throwable =>
        val msg = s"联合未知错误"
        throw new UnCatchException(msg, e)
    }

    getFilterResult(OverlayNG.UNION,geometries,result)
  }

}
