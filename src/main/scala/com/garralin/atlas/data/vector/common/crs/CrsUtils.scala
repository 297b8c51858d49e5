/*
 * Helpers for coordinate reference systems: deciding whether CRSs match, turning rough metre
 * distances and areas into CRS units and back, choosing JTS precision models, and building a
 * square encode boundary envelope per CRS. Geographic and projected CRSs are the only kinds
 * handled; most methods throw NotSupportException for anything else. Geodetic calculators and
 * encode boundaries are cached per CRS in two object-level caches. getEncodeBoundary hands
 * projected CRSs to getProjectionEnvelope, which reads projection parameters through
 * getParameterValue.
 */
package com.garralin.atlas.data.vector.common.crs

import java.util.Locale

import com.garralin.atlas.common.cache.{AtlasCache, AtlasThreadSafeCache}
import com.garralin.atlas.common.config.AtlasSystemProperties
import com.garralin.atlas.common.error.{NotEqualException, NotSupportException}
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.common.utils.{CollectionUtils, UnitsUtils}
import org.apache.commons.collections4.IterableUtils
import org.geotools.geometry.jts.JTS
import org.geotools.referencing.{CRS, GeodeticCalculator}
import org.geotools.referencing.operation.projection.MapProjection
import org.geotools.referencing.operation.projection.MapProjection.AbstractProvider
import org.locationtech.jts.geom.{Coordinate, Envelope, PrecisionModel}
import org.opengis.metadata.extent.{BoundingPolygon, GeographicBoundingBox}
import org.opengis.parameter.ParameterDescriptor
import org.opengis.referencing.crs.{CoordinateReferenceSystem, GeographicCRS, ProjectedCRS}

import scala.collection.JavaConverters._

/**
 * crs util
 *
 */
object CrsUtils extends LazyLogging{

  /**
   * 计算geographic中心点时使用的calculator缓存
   */
  private var geodeticCalculatorCache: AtlasThreadSafeCache[CoordinateReferenceSystem, GeodeticCalculator] =
    // Filled lazily by getGeodeticCalculator, which builds each calculator over the geographic
    // base of the CRS.
    AtlasThreadSafeCache[CoordinateReferenceSystem, GeodeticCalculator]()

  /**
   * Property key read by getResultPrecisionModel; its value is parsed as a Double number of
   * metres.
   */
  val RESULT_PRECISION_METER = "atlas.data.vector.precision.meter"

  /**
   * 加密时, geographic原始几何需要densify化,densify间距,单位米
   */
  val DENSIFICATION_DISTANCE_METER = "atlas.data.vector.common.crs.densification.distance.meter"

  /**
   * Approximate circumference in metres, so DEGREE_METER is about 111111.1 m per degree.
   */
  val EARTH_CIRCUMFERENCE: Double = 40000000

  /**
   * The y range is also ±180, giving a 360 by 360 square like the recentred squares built in
   * getEncodeBoundary.
   */
  val STANDARD_ENCODE_BOUNDARY = new Envelope(-180, 180, -180, 180)
  /**
   * Filled by getEncodeBoundary, so each CRS's boundary is worked out once.
   */
  private val ENCODE_BOUNDARY_CACHE: AtlasCache[CoordinateReferenceSystem, Envelope] =
    AtlasCache[CoordinateReferenceSystem, Envelope]()

  // 1 度约等于多少m
  val DEGREE_METER: Double = EARTH_CIRCUMFERENCE / 360

  /**
   * Three tiers in order: equality ignoring metadata, then matching SRIDs when both are found (-1
   * means none), then names compared case-insensitively with underscores removed, so "WGS_84"
   * matches "wgs84".
   */
  def compareCrs(crs1: CoordinateReferenceSystem, crs2: CoordinateReferenceSystem): Boolean = {
    if (CRS.equalsIgnoreMetadata(crs1, crs2)) {
      true
    } else {
      val srid1 = FIND_SRID(crs1)
      val srid2 = FIND_SRID(crs2)

      if (srid1 != -1 && srid2 != -1) {
        srid1 == srid2
      } else {
        //比较坐标系名称
        crs1.getName.getCode.replaceAll("_", "")
          .equalsIgnoreCase(crs2.getName.getCode.replaceAll("_", ""))
      }
    }
  }

  /**
   * 检验几何对象之间坐标系是否相同
   *
   * @param crs1 crs1
   * @param crs2 crs2
   */
  def verifyCRS(crs1: CoordinateReferenceSystem, crs2: CoordinateReferenceSystem): Unit = {
    if (!compareCrs(crs1, crs2)) {
      val msg = s"坐标系不相等!"
      throw new NotEqualException(msg)
    }
  }

  /**
   * Trims and lower-cases the units with Locale.US before matching; null input or unknown units
   * give null rather than an error.
   */
  def getCrsTypeClass(units: String): Class[_] = {
    units match {
      case null => null
      case _ =>
        units.trim.toLowerCase(Locale.US) match {
          case UnitsUtils.Cql_Units.M | UnitsUtils.Cql_Units.KM =>
            classOf[ProjectedCRS]
          case UnitsUtils.Cql_Units.DEGREE | UnitsUtils.Cql_Units.MINUTE | UnitsUtils.Cql_Units.SECOND =>
            classOf[GeographicCRS]
          case _ =>
            null
        }
    }
  }

  /**
   * Read and parsed on every call; nothing is cached.
   */
  def getDensificationDistanceMeter: Double = {
    AtlasSystemProperties.getProperty(DENSIFICATION_DISTANCE_METER).toDouble
  }

  /**
   * 获取坐标系下,米的大概长度
   *
   * @param meter 米
   * @param crs   　坐标系
   * @return 返回当前坐标系下,实际的距离
   */
  def getCRSRoughDistancebyMeter(meter: Double, crs: CoordinateReferenceSystem): Double = {
    crs match {
      case _: ProjectedCRS =>
        meter
      case _: GeographicCRS =>
        // 9e-06 is about 1 / 111111, the degrees per metre implied by DEGREE_METER; for example
        // 1000 m becomes 0.009 degrees.
        meter * 9e-06
      case _ =>
        val msg = s"不支持当前坐标系:${crs.getClass.getSimpleName}"
        throw new NotSupportException(msg)
    }
  }

  def getCRSRoughDistanceBySqMeter(sqMeter: Double, crs: CoordinateReferenceSystem): Double = {
    crs match {
      case _: ProjectedCRS =>
        sqMeter
      case _: GeographicCRS =>
        // 8.1e-11 is 9e-06 squared, so 1,000,000 square metres becomes 8.1e-5 square degrees.
        sqMeter * 8.1e-11
      case _ =>
        val msg = s"不支持当前坐标系:${crs.getClass.getSimpleName}"
        throw new NotSupportException(msg)
    }
  }

  def getCRSRoughDistanceByDegree(degree: Double, crs: CoordinateReferenceSystem): Double = {
    crs match {
      case _: ProjectedCRS =>
        // For example 0.5 degree becomes about 55555.6 m.
        degree * DEGREE_METER
      case _: GeographicCRS =>
        degree
      case _ =>
        val msg = s"不支持当前坐标系:${crs.getClass.getSimpleName}"
        throw new NotSupportException(msg)
    }
  }

  def getGeodeticCalculator(crs: CoordinateReferenceSystem): GeodeticCalculator = {
    // A projected CRS uses its base CRS so the calculator works on longitude and latitude;
    // unsupported types throw from inside the cache's factory.
    geodeticCalculatorCache(crs, ((key: CoordinateReferenceSystem) => {
      val baseCRS = crs match {
        case crs: ProjectedCRS => crs.getBaseCRS
        case crs: GeographicCRS =>crs
        case _ =>
          val msg = s"不支持当前坐标系:${crs.getClass.getSimpleName}"
          throw new NotSupportException(msg)
      }
      new GeodeticCalculator(baseCRS)
    }))
  }

  /**
   * Every element is compared only against the head; the head is returned when all match, None
   * when the sequence is empty or any differs.
   */
  def getUnifiedCRS(crsSeq: Seq[CoordinateReferenceSystem]): Option[CoordinateReferenceSystem] = {
    if (CollectionUtils.nonEmpty(crsSeq)) {
      val crs = crsSeq.head
      //如果几何对象的坐标系不相同则返回None
      if (crsSeq.size > 1) {
        var flag = true
        var index = 1
        while (index < crsSeq.size && flag) {
          if (!CrsUtils.compareCrs(crs, crsSeq(index))) {
            flag = false
          }
          index = index + 1
        }
        if (flag) {
          Some(crs)
        } else {
          None
        }
      } else {
        Some(crs)
      }
    } else {
      None
    }
  }

  def getPrecisionModel(crs: CoordinateReferenceSystem): PrecisionModel = {
    crs match {
      case _: GeographicCRS =>
        // Geographic coordinates keep 12 decimal places; projected ones keep 6.
        new PrecisionModel(Math.pow(10.0, 12.0))
      case _: ProjectedCRS =>
        new PrecisionModel(Math.pow(10.0, 6.0))
    }
  }

  /**
   * 图斑合并的相交比例
   */
  def getUnionRate: Double = {
    // Fixed value; no property is consulted.
    0.9
  }

  /**
   * 获取结果精度模型, 实际保留的小数位数变长
   */
  def getResultPrecisionModel(crs: CoordinateReferenceSystem): PrecisionModel = {
    val meters = AtlasSystemProperties.getProperty(RESULT_PRECISION_METER).toDouble
    val tolerance = crs match {
      case _: GeographicCRS =>
        // For example 0.001 m gives tolerance 9e-09 degrees, a scale of about 1.11e8; for a
        // projected CRS the same setting gives scale 1000.
        meters * 9e-06
      case _: ProjectedCRS =>
        meters
    }
    new PrecisionModel(1 / tolerance)
  }

  /**
   * 获取(x, y)点朝正东方向移动meters米后, 在当前坐标系下的距离
   *
   */
  def getDistanceFromMeters(sourceCRS: CoordinateReferenceSystem, x: Double, y: Double, meters: Double): Double = {
    sourceCRS match {
      case _: ProjectedCRS =>
        meters
      case crs: GeographicCRS =>
        // Heads along azimuth 90 (due east) from (x, y) and returns the plain Euclidean distance
        // in degrees to the point reached.
        val geoCalc = getGeodeticCalculator(crs)
        geoCalc.setStartingGeographicPoint(x, y)
        geoCalc.setDirection(90, meters)
        val destPoint2D = geoCalc.getDestinationGeographicPoint
        destPoint2D.distance(x, y)
    }
  }

  def getEncodeBoundary(crs: CoordinateReferenceSystem): Envelope = {

    // 根据crs反推出其在epsg中的记录, 提高encodeBoundary的准确性
    ENCODE_BOUNDARY_CACHE(crs, (key) => {
      // A positive SRID swaps in the EPSG definition, whose domain of validity gives a more
      // accurate extent.
      var handleCRS = crs
      val srid = FIND_SRID(crs)
      if (FIND_SRID(crs) > 0) {
        handleCRS = GET_CRS_EPSG(srid)
      }

      handleCRS match {
        case geographicCRS: GeographicCRS =>

          val geographicExtent =
            if (geographicCRS.getDomainOfValidity != null && geographicCRS.getDomainOfValidity.getGeographicElements != null) {
              // Only the first geographic element of the domain of validity is used.
              IterableUtils.get(geographicCRS.getDomainOfValidity.getGeographicElements, 0)
            } else {
              null
            }

          val e = geographicExtent match {
            case geographicBoundingBox: GeographicBoundingBox =>
              val xMin = geographicBoundingBox.getWestBoundLongitude
              val xMax = geographicBoundingBox.getEastBoundLongitude
              val yMin = geographicBoundingBox.getSouthBoundLatitude
              val yMax = geographicBoundingBox.getNorthBoundLatitude

              new Envelope(xMin, xMax, yMin, yMax)
            case boundingPolygon: BoundingPolygon =>
              // GeoAPI 3.0.2's Geometry declares no getEnvelope, so it is called on the implementation
              boundingPolygon.getPolygons.asScala.map(_.asInstanceOf[{def getEnvelope: org.opengis.geometry.Envelope}].getEnvelope)
                .map(e => {
                  val lowerPosition = e.getLowerCorner
                  val xMin = lowerPosition.getOrdinate(0)
                  val yMin = lowerPosition.getOrdinate(1)

                  val upperPosition = e.getUpperCorner
                  val xMax = upperPosition.getOrdinate(0)
                  val yMax = upperPosition.getOrdinate(1)

                  new Envelope(xMin, xMax, yMin, yMax)
                }).reduce((e1, e2) => {
                e1.expandToInclude(e2)
                e1
              })
            case _ =>
              null
          }

          // An extent outside the standard square gets a 360 by 360 square centred on it: an
          // extent centred at (200, 30) gives x 20..380 and y -150..210.
          if (e != null && !STANDARD_ENCODE_BOUNDARY.contains(e)) {
            new Envelope(
              e.centre().x - 180, e.centre().x + 180,
              e.centre().y - 180, e.centre().y + 180)
          } else {
            STANDARD_ENCODE_BOUNDARY
          }

        case projectedCRS: ProjectedCRS =>
          // Only MapProjection transforms are supported; other conversions throw.
          projectedCRS.getConversionFromBase.getMathTransform match {
            case mapProjection: MapProjection =>
              getProjectionEnvelope(mapProjection)
            case _ =>
              val msg = s"不支持当前坐标转换类型!"
              throw new NotSupportException(msg)
          }

      }
    })
  }

  /**
   * Semi-major axis, central meridian and scale factor must be present, since Option.get throws
   * otherwise; latitude of centre is tried before latitude of origin. With semi-major 6378137 and
   * scale 1, halfL = ceil(pi * 6378137) = 20037509, so the square's side is the scaled equatorial
   * circumference centred on the projected centre point.
   */
  def getProjectionEnvelope(mapProjection: MapProjection): Envelope = {
    val semiMajor: Double = getParameterValue(mapProjection, AbstractProvider.SEMI_MAJOR).get
    val longCenter: Double = getParameterValue(mapProjection, AbstractProvider.CENTRAL_MERIDIAN).get
    val latCenter: Double = getParameterValue(mapProjection, AbstractProvider.LATITUDE_OF_CENTRE)
      .getOrElse(getParameterValue(mapProjection, AbstractProvider.LATITUDE_OF_ORIGIN).get)
    val scale: Double = getParameterValue(mapProjection, AbstractProvider.SCALE_FACTOR).get

    val projectCoordinate = JTS.transform(new Coordinate(longCenter, latCenter), null, mapProjection)

    // 投影坐标系下的最大方形
    val halfL = Math.ceil((2 * math.Pi * semiMajor * scale) / 2)

    new Envelope(
      projectCoordinate.x - halfL,
      projectCoordinate.x + halfL,
      projectCoordinate.y - halfL,
      projectCoordinate.y + halfL)

  }

  /**
   * Looks the parameter up by its descriptor's name code; None when the parameter or its value is
   * null, and the cast to T is unchecked because of type erasure.
   */
  private def getParameterValue[T](mapProjection: MapProjection, parameterDescriptor: ParameterDescriptor[T]): Option[T] = {
    val parameterValue = mapProjection.getParameterValues.parameter(parameterDescriptor.getName.getCode)
    if (parameterValue != null && parameterValue.getValue != null) {
      Some(parameterValue.getValue.asInstanceOf[T])
    } else {
      None
    }

  }
}
