/*
 * Adds typed readers and writers over GeoTools user-data maps, keeping CRS, bounding box, counts,
 * ranges and geometry metadata as strings under fixed keys. Every value is written with toString
 * or WKT and parsed back on read, so a key set by hand with a non-string value makes the matching
 * getter fail its cast. RichUserData writes CRS and BBOX into whatever map it wraps.
 * RichSimpleFeatureType reads them back from the geometry descriptor's user data, so that is the
 * map they must be written to. RichAttributeDescriptor reads per-attribute JSON, list and map type
 * flags.
 */
package com.garralin.atlas.data.vector.common.feature

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.vector.common.crs.{FIND_SRID, GET_CRS_EPSG, GET_CRS_WKT, RichCRS}
import com.garralin.atlas.data.vector.common.envelope.{BBoxUtils, RichEnvelope}
import org.locationtech.jts.geom.{Envelope, Geometry}
import com.garralin.atlas.data.vector.common.wkt.WktUtils
import org.opengis.feature.`type`.AttributeDescriptor
import org.opengis.feature.simple.SimpleFeatureType
import org.opengis.referencing.crs.CoordinateReferenceSystem

import scala.collection.JavaConverters._

/**
  * simpleFeatureType 和 AttributeDescriptor 的附加信息
  *
  * 定义地理和时空的userData配置项
  */
package object sft {

  // 地理对象的OPTION
  object spatialOpt {

    /**
     * Only one of CRS_EPSG and CRS_WKT is written by setCRS: the EPSG code when one is found,
     * otherwise the WKT.
     */
    val CRS_EPSG       = "atlas.sft.crs.epsg"

    val CRS_WKT        = "atlas.sft.crs.wkt"

    val BBOX           = "atlas.sft.bbox"

    val DefaultDtgField = "atlas.sft.default.date"

    /**
     * SELECT_RANGE and QUERY_RANGE are separate keys, so setting one never replaces the other.
     */
    val SELECT_RANGE = "atlas.select.range"

    val QUERY_RANGE = "atlas.query.range"

    
  }

  object commonOpt{
    val COUNT           = "atlas.sft.count"

    val GEOMETRY_DIMENSION = "atlas.sft.geometry.dimension"

    val GEOMETRY_TYPE = "atlas.sft.geometry.type"
  }

  implicit class RichUserData(userdata: java.util.Map[AnyRef, AnyRef]) extends LazyLogging {

    def setCRS(crs: CoordinateReferenceSystem): Unit = {
      try {
        // If FIND_SRID throws for any reason, the catch stores the line WKT under CRS_WKT instead,
        // and no EPSG key is written.
        userdata.put(spatialOpt.CRS_EPSG, FIND_SRID(crs).toString)
      } catch {
        case ex:Throwable=>{
          logger.warn(s"未能发现当前坐标系epsg码:${crs.toLineWKT}")
          userdata.put(spatialOpt.CRS_WKT,crs.toLineWKT)
        }
      }
    }

    def setBBox(envelope: Envelope): Unit = {
      // An empty envelope writes nothing, so any BBOX already in the map stays as it was.
      if (BBoxUtils.nonEmpty(envelope)) {
        userdata.put(spatialOpt.BBOX, envelope.toBBox)
      }
    }

    /**
     * Keys that are absent are skipped, so repeated or unknown keys are harmless.
     */
    def rmKey(keys: Seq[String]): Unit = {
      for( keyIndex <- keys.indices){
          if( userdata.containsKey(keys(keyIndex)) ){
            userdata.remove(keys(keyIndex))
          }
      }
    }
  }

  /**
    * 扩展FEATURE
    */
  implicit class RichSimpleFeatureType(sft: SimpleFeatureType) {
    /**
     * Lookup order is the type's own CRS, then a positive EPSG code, then WKT. For example "4326"
     * gives GET_CRS_EPSG(4326), while "0" falls through to the WKT. With neither key set,
     * NotFoundException is thrown, and a non-numeric code throws from toInt.
     */
    def getCRS: CoordinateReferenceSystem = {
      val crs = sft.getCoordinateReferenceSystem
      if (crs == null) {
        val userData = sft.getGeometryDescriptor.getUserData.asScala
        val epsgCodeOpt = userData.get(spatialOpt.CRS_EPSG).map(_.asInstanceOf[String].toInt)
        if(epsgCodeOpt.isDefined && epsgCodeOpt.get>0){
          GET_CRS_EPSG(epsgCodeOpt.get)
        }else{
          val crsWktOpt = userData.get(spatialOpt.CRS_WKT).map(_.asInstanceOf[String])
          if(!crsWktOpt.isDefined){
            throw NotFoundException("获取坐标系失败!")
          }
          GET_CRS_WKT(crsWktOpt.get)
        }
      } else {
        crs
      }
    }

    /**
     * Returns null, not an empty string, when the type has no geometry attribute.
     */
    def getGeomField: String = {
      val gd = sft.getGeometryDescriptor
      if (gd == null) {
        null
      } else {
        gd.getLocalName
      }
    }

    /**
     * Takes the first attribute whose flag reads as true. Scala's toBoolean accepts "true" or
     * "false" in any case and throws on other text.
     */
    def getDtgField: Option[String] = {
      val dtgAdOption = sft.getAttributeDescriptors.asScala.find { ad =>
        ad.getUserData.containsKey(spatialOpt.DefaultDtgField) &&
          ad.getUserData.get(spatialOpt.DefaultDtgField).toString.toBoolean
      }
      dtgAdOption.map(_.getLocalName)
    }

    /**
     * Yields None when there is no geometry descriptor or no BBOX entry. Otherwise the stored text
     * is parsed by BBoxUtils.fromString.
     */
    def getBBox:Option[Envelope] ={
      if(sft.getGeometryDescriptor!=null){
        val bboxObj = sft.getGeometryDescriptor.getUserData.get(spatialOpt.BBOX)
        if(bboxObj==null){
          None
        }else{
          Some(BBoxUtils.fromString(bboxObj.asInstanceOf[String]))
        }
      }
      else{
        None
      }
    }

    def getCount : Option[Long] = {
      if(sft.getUserData.containsKey(commonOpt.COUNT)){
        Some(sft.getUserData.get(commonOpt.COUNT).asInstanceOf[String].toLong)
      }else{
        None
      }
    }

    /**
     * The count is stored as a decimal string so that getCount can parse it with toLong.
     */
    def setCount(count : Long): Unit = {
      sft.getUserData.put(commonOpt.COUNT,count.toString)
    }

    def setRange(geometry:Geometry): Unit ={
      // The geometry is kept as WKT text, and getRange parses it back with WktUtils.read.
      sft.getUserData.put(spatialOpt.SELECT_RANGE,WktUtils.write(geometry))
    }

    def getRange : Option[Geometry] = {
      if(sft.getUserData.containsKey(spatialOpt.SELECT_RANGE)){
        Some(WktUtils.read(sft.getUserData.get(spatialOpt.SELECT_RANGE).asInstanceOf[String]))
      }else{
        None
      }
    }

    def getGeometryDimension:Option[Int] = {
      if(sft.getUserData.containsKey(commonOpt.GEOMETRY_DIMENSION)){
        Some(sft.getUserData.get(commonOpt.GEOMETRY_DIMENSION).asInstanceOf[String].toInt)
      }else{
        None
      }
    }

    def setGeometryDimension(dimension : Int): Unit ={
      sft.getUserData.put(commonOpt.GEOMETRY_DIMENSION,dimension.toString)
    }

    /**
     * The byte is stored in signed decimal form, so a value of -1 is written as "-1".
     */
    def setGeometryType(geoByte : Byte): Unit ={
      sft.getUserData.put(commonOpt.GEOMETRY_TYPE,geoByte.toString)
    }

    def setQueryRange(geometry: Geometry): Unit = {
      sft.getUserData.put(spatialOpt.QUERY_RANGE, WktUtils.write(geometry))
    }

    def getQueryRange:Option[Geometry] = {
      if(sft.getUserData.containsKey(spatialOpt.QUERY_RANGE)){
        Some(WktUtils.read(sft.getUserData.get(spatialOpt.QUERY_RANGE).asInstanceOf[String]))
      }else{
        None
      }
    }

  }
  implicit class RichAttributeDescriptor(ad:AttributeDescriptor){

    def isJson: Boolean = {
      // Matches "TRUE" in any letter case, and any other value counts as false.
      ad.getUserData.containsKey(ObjectType.OptJson) && "TRUE".equalsIgnoreCase(ad.getUserData.get(ObjectType.OptJson).toString)
    }

    def isList: Boolean = {
      // Checks only that the key is present. getListType can still return null if the class name
      // fails to load.
      ad.getUserData.containsKey(ObjectType.UserDataListType)
    }
    def getListType(): Class[_]  = {
      // tryClass returns null when the key is missing or when Class.forName fails.
      tryClass(ad.getUserData.get(ObjectType.UserDataListType).asInstanceOf[String])
    }

    /**
     * Key and value classes resolve independently, so either part of the pair can be null alone.
     */
    def getMapTypes(): (Class[_], Class[_]) = {
      (tryClass(ad.getUserData.get(ObjectType.UserDataMapKeyType)),
        tryClass(ad.getUserData.get(ObjectType.UserDataMapValueType)))
    }
  }

  // 类名无法加载时返回null
  private def tryClass(value:AnyRef): Class[_] =scala.util.Try(Class.forName(value.asInstanceOf[String])).getOrElse(null)

 }
