/*
 * Resolves coordinate reference systems between three forms: WKT text, EPSG integer codes and
 * GeoTools CRS objects. Results are memoised in four AtlasCache maps, and GeoTools lookup, parse
 * and decode calls run under one shared monitor. WKT input is first rewritten so CGCS datum names
 * become China and one METADATA or EXTENSION block is stripped before parsing. WKT_TO_SRID chains
 * GET_CRS_WKT into FIND_SRID, and SRID_WKT_TO_CRS picks the EPSG path or the WKT path.
 */
package com.garralin.atlas.data.vector.common

import com.garralin.atlas.common.cache.AtlasCache
import com.garralin.atlas.common.error.{NotFoundException, NullException}
import org.apache.commons.lang3.StringUtils
import org.geotools.referencing.wkt.Formattable
import org.geotools.referencing.{CRS, NamedIdentifier}
import org.opengis.referencing.crs.CoordinateReferenceSystem
import org.opengis.referencing.operation.MathTransform
import org.slf4j.LoggerFactory

import java.util.regex.Pattern
import scala.collection.JavaConverters._

package object crs {

  lazy private val logger = LoggerFactory.getLogger(getClass)

  // WKT转换SRID缓存
  private val WKT_TO_SRID_CACHE: AtlasCache[String, Int] = AtlasCache[String, Int]()

  /**
   * Single monitor shared by findSrid, GET_CRS_WKT and GET_CRS_EPSG, so only one GeoTools
   * identifier lookup, WKT parse or EPSG decode runs at a time across the package.
   */
  private val lock = "lock"

  // 求取SRID 计算哈希缓存
  private val FIND_SRID_CACHE: AtlasCache[CoordinateReferenceSystem, Int] = AtlasCache[CoordinateReferenceSystem, Int]()

  // 获取crs对象 wkt哈希缓存
  private val GET_CRS_WKT_CACHE:AtlasCache[String, CoordinateReferenceSystem] = AtlasCache[String,CoordinateReferenceSystem]()

  // 获取crs对象 epsg哈希缓存
  private val GET_CRS_EPSG_CACHE:AtlasCache[Int, CoordinateReferenceSystem] = AtlasCache[Int,CoordinateReferenceSystem]()

  /**
   * 查找坐标系对应的EPSG编号
   **/
  def FIND_SRID(crs: CoordinateReferenceSystem): Int = {
    // On a miss the SRID is computed and stored, so a CRS that resolves to -1 is cached as -1 too.
    if (!FIND_SRID_CACHE.exist(crs)) {
      val srid = findSrid(crs)
      FIND_SRID_CACHE.put(crs, srid)
      srid
    }
    else {
      FIND_SRID_CACHE(crs, k => {
        findSrid(k)
      })
    }
  }

  /**
   * Tries three strategies in order: a quick identifier lookup, then a full database scan, then
   * the CRS's own EPSG identifiers; gives -1 when all fail.
   */
  private def findSrid(crs: CoordinateReferenceSystem):Int = {
    lock.synchronized({
      // 先不进行全量搜索查找标识符
      var result = CRS.lookupIdentifier(crs, false)
      if (StringUtils.isNotBlank(result))
        // Keeps the text after the last colon, e.g. "EPSG:4326" gives 4326.
        result.split(":").last.trim.toInt
      else {
        // 进行全量搜索查找标识符
        result = CRS.lookupIdentifier(crs, true)
        if (StringUtils.isNotBlank(result))
          result.split(":").last.trim.toInt
        else {
          val filterName = crs.getIdentifiers.asScala
            .filter(x => x.isInstanceOf[NamedIdentifier])
            .filter(x => x.getCodeSpace.equalsIgnoreCase("EPSG"))

          // Zero or several EPSG named identifiers are treated alike as unresolved, giving -1.
          if (filterName.size != 1) {
            logger.error(s"CrsPackage-findSrid: 无法通过标识获取srid!")
            -1
          }
          // 利用EPSG标识解析
          else {
            val name = filterName.head
            try {
              name.getCode.toInt
            }
            catch {
              // A code that is not an integer gives -1 rather than an exception.
              case _: Throwable =>
                -1
            }
          }
        }
      }
    })
  }

  /**
   * 通过wkt字符串得到坐标系对象
   **/
  def GET_CRS_WKT(wkt: String): CoordinateReferenceSystem = {
    if (!GET_CRS_WKT_CACHE.exist(wkt)) {
      lock.synchronized({
        // The cache key is the caller's raw WKT, while the parser sees the rewritten text from
        // replaceDatumName.
        val crs = CRS.parseWKT(replaceDatumName(wkt))
        GET_CRS_WKT_CACHE.put(wkt,crs)
        crs
      })
    }
    else {
      GET_CRS_WKT_CACHE(wkt,(key)=>{
        CRS.parseWKT(replaceDatumName(key))
      })
    }
  }

  /**
   * 通过wkt字符串得到对应的EPSG号
   **/
  def WKT_TO_SRID(wkt: String): Int = {
    if (!WKT_TO_SRID_CACHE.exist(wkt)) {
      val crs = GET_CRS_WKT(wkt)
      FIND_SRID(crs)
    }
    else {
      WKT_TO_SRID_CACHE(wkt, (key) => {
        val crs = GET_CRS_WKT(key)
        FIND_SRID(crs)
      })
    }
  }

  /**
   * 通过EPSG编号获取坐标系对象
   **/
  def GET_CRS_EPSG(srid: Int): CoordinateReferenceSystem = {
    // -1 is the value findSrid returns when no code was found, so it is rejected before any decode
    // or cache access.
    if (srid==(-1)){
      throw NotFoundException("无法找到epsg为-1时对应的坐标系!")
    }

    if (!GET_CRS_EPSG_CACHE.exist(srid)) {
      lock.synchronized({
        // Passing true forces longitude-first axis order, so x is longitude and y is latitude.
        val crs = CRS.decode("EPSG:" + srid, true)
        GET_CRS_EPSG_CACHE.put(srid,crs)
        crs
      })
    }
    else {
      GET_CRS_EPSG_CACHE(srid,(key)=>{
        CRS.decode("EPSG:" + key, true)
      })
    }
  }

  def SRID_WKT_TO_CRS(srid:Int,wkt:String):CoordinateReferenceSystem = {
    // A positive SRID wins over the WKT; 0 or -1 falls through to the WKT, and only when both are
    // unusable is an exception thrown.
    if (srid > 0) {
      GET_CRS_EPSG(srid)
    } else if (StringUtils.isNotEmpty(wkt)) {
      GET_CRS_WKT(wkt)
    } else {
      throw NotFoundException("未发现可以设置的坐标系!")
    }
  }

  /**
   * 获取坐标转换对象
   **/
  def GET_TRANSFORM(sCrs: CoordinateReferenceSystem, tCrs: CoordinateReferenceSystem): MathTransform = {
    // The lenient flag lets GeoTools build a transform even when datum-shift parameters are
    // unavailable, instead of failing.
    CRS.findMathTransform(sCrs, tCrs, true)
  }

  /**
   * 替换wkt字符串中的基准面名称
   * 如"DATUM["CGCS 2000"..." -> "DATUM["China 2000"..."
   **/
  private def replaceDatumName(wktProj: String): String = {
    if (StringUtils.isEmpty(wktProj)) {
      throw NullException("输入的坐标字符串为空!")
    }

    // 使用非贪婪模式匹配`DATUM["`到`"`内字符串
    val reg = "DATUM\\[\"(.*?)\""
    val pattern = Pattern.compile(reg)
    var result = wktProj
    val matcher = pattern.matcher(wktProj)
    // Only the first DATUM name is examined; for example DATUM["CGCS 2000" becomes DATUM["China
    // 2000".
    if (matcher.find) { // 寻找一次
      // 处理wkt字符串中的2000大地系
      val datumName = matcher.group(1)
      if (datumName.contains("CGCS")) {
        val newDatumName = datumName.replace("CGCS", "China")
        result = wktProj.substring(0, matcher.start(1)) + newDatumName + wktProj.substring(matcher.end(1))
      }
    }

    // 处理GEOGCS[...]中的METADATA[]
    result = modifyCrsContent(result, "GEOGCS", "METADATA")
    // 处理PROJCS[...]中的EXTENSION[]
    result = modifyCrsContent(result, "PROJCS", "EXTENSION")
    result
  }

  /**
   * 去除projWkt中第一个findLabel[...]范围内出现的第一个 removeSubLabel[...](连同其前面的逗号)
   **/
  private def modifyCrsContent(projWkt: String, findLabel: String, removeSubLabel: String): String = {
    // 开始查找的索引
    val beginSearchIndex = projWkt.indexOf(findLabel)
    if (beginSearchIndex != -1) {
      val searchBody = projWkt.substring(beginSearchIndex)
      // findLabel的标识符的结束索引
      var indexBracket = 0
      // 当前括号嵌套层数
      var bracketCount = 0
      // 是否继续
      var isContinue = true
      var index = 0
      // Counts bracket depth from the first occurrence of findLabel; the index where depth returns
      // to zero closes findLabel's own block. If the brackets never balance, indexBracket stays 0
      // and the text is returned unchanged.
      while ((index < searchBody.length) && isContinue) {
        if (searchBody.charAt(index) == '[') bracketCount += 1
        else if (searchBody.charAt(index) == ']') {
          bracketCount -= 1
          // 说明闭合
          if (bracketCount == 0) {
            indexBracket = index
            isContinue = false
          }
        }
        index += 1
      }

      if (indexBracket != 0) {
        var substring = searchBody
        // 截取findLabel[...]范围内的文本
        if (indexBracket != searchBody.length - 1) substring = searchBody.substring(0, indexBracket + 1)
        // 使用非贪婪模式匹配removeSubLabel[...]
        val reg = ",*?" + removeSubLabel + "\\[.*?]"
        val pattern = Pattern.compile(reg)
        val matcher = pattern.matcher(substring)

        if (matcher.find) { // 寻找一次
          // Match offsets are relative to searchBody, so adding beginSearchIndex maps them back
          // onto projWkt.
          val startReplaceIndex = beginSearchIndex + matcher.start(0)
          val endReplaceIndex = beginSearchIndex + matcher.end(0)
          return projWkt.substring(0, startReplaceIndex) + projWkt.substring(endReplaceIndex)
        }
      }
    }
    projWkt
  }

  implicit class RichCRS(crs:CoordinateReferenceSystem) {
   /**
    * Produces single-line WKT. Formattable output uses indent 0 in non-strict mode; other CRS
    * types fall back to toWKT. Newlines are then removed and each pair of spaces is deleted, so
    * three spaces shrink to one.
    */
   def toLineWKT:String = {
     var wkt:String = null
     try {
       wkt = crs.asInstanceOf[Formattable].toWKT(0,false);
     } catch {
       case e:ClassCastException=>{
         wkt = crs.toWKT
       }
     }
     wkt = wkt.replaceAll("\n","")
       .replaceAll(" {2}","")
     wkt
   }
  }

}
