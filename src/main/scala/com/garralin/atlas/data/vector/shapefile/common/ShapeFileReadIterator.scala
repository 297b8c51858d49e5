/*
 * Reads shapefile features one at a time by pairing each record from an indexed shp reader with
 * one from an indexed dbf reader, putting the geometry first and the attribute values after it. A
 * Transform maps that row from originSft to targetSft, and a shared builder turns it into a
 * SimpleFeature. setShapeIdRanges restricts both readers to the same ids and sets the total that
 * getProcess uses.
 */
package com.garralin.atlas.data.vector.shapefile.common

import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.common.utils.number.NumberRange
import com.garralin.atlas.data.vector.common.feature.sf.{SimpleFeatureBuilderUtils, Transform}
import com.garralin.atlas.data.vector.shapefile.common.dbf.IndexDbaseFileReader
import com.garralin.atlas.data.vector.shapefile.common.shp.IndexShpFileReader
import org.apache.commons.lang3.exception.ExceptionUtils
import org.geotools.feature.simple.SimpleFeatureBuilder
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

class ShapeFileReadIterator(originSft: SimpleFeatureType,
                            targetSft:SimpleFeatureType,
                            shpReader:IndexShpFileReader,
                            dbaseReader:IndexDbaseFileReader)
  extends LazyLogging with Iterator[SimpleFeature] with AutoCloseable{

  val transform = Transform.getTransform(originSft, targetSft)
  val sfb:SimpleFeatureBuilder = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(targetSft)

  var totalIds = 0
  var readNum = 0

  def setShapeIdRanges(shapeIdRanges: Array[NumberRange[Int]]): Unit =
  {
    // The total is the sum of end minus start over all ranges, for example ranges 0..10 and 20..25
    // give 15.
    totalIds = shapeIdRanges.map(numberRange=>{
      numberRange.endNumber - numberRange.startNumber
    }).sum

    shpReader.setShapeIdRanges(shapeIdRanges)
    if (dbaseReader != null)
      dbaseReader.setShapeIdRanges(shapeIdRanges)
  }

  override def hasNext: Boolean = {
    dbaseReader.hasNext
    shpReader.hasNext
  }

  override def next(): SimpleFeature = {
    readNum += 1

    val shpRow = shpReader.next()
    val dbfRow = dbaseReader.next()

    var originValues: Array[Any] = Array(shpRow.geometry)
    // A missing or deleted dbf row contributes no attributes, so the transform then sees only the
    // geometry.
    if(dbfRow != null && !dbfRow.deleted ) {
      originValues = originValues ++ dbfRow.values
    }

    val values = transform.eval(originValues)

    // The feature id joins the type name and the shp fid with a dot, for example "roads.12".
    SimpleFeatureBuilderUtils.createSimpleFeature(sfb, values,s"${originSft.getTypeName}${ShapeFileReadIterator.FID_DELIMITER}${shpRow.fid.toString}")
  }

  override def close(): Unit = {
    try {
      shpReader.close()
      logger.info("成功关闭shp文件流")
      dbaseReader.close()
      logger.info("成功关闭dbf文件流")
    }catch {
      case th:Throwable =>
        logger.warn(s"关闭shapefile文件流异常:${ExceptionUtils.getRootCauseMessage(th)}")
    }
  }

  /**
   * This returns a percentage. With no ids it reports 100. Otherwise it counts the records
   * finished before the current one, for example 51 reads of 200 ids give 50 * 100 / 200 = 25.
   */
  def getProcess: Int = {
    if (totalIds == 0) {
      100
    } else {
      if (readNum == 0)
        0
      else
        ((readNum - 1) * 100.0 / totalIds).toInt
    }
  }
}

object ShapeFileReadIterator {
  private val FID_DELIMITER = "."

  def apply(originSft: SimpleFeatureType,
            targetSft:SimpleFeatureType,
            shpReader:IndexShpFileReader,
            dbaseReader:IndexDbaseFileReader): ShapeFileReadIterator =
    new ShapeFileReadIterator(originSft,targetSft,shpReader,dbaseReader)
}
