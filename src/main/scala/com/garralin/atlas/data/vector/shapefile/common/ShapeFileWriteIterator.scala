/*
 * Writes simple features into a shapefile's dbf, shp and shx outputs, one record per next() call.
 * Construction reads the whole input into an array, first rebuilding each feature under
 * transformSft if the two schemas differ. It then writes the shp and shx headers from that array,
 * derives the record count from the shx length and writes the dbf header. The buffered features
 * are then replayed. Each next() appends one geometry to shp and shx and one attribute row to dbf,
 * and advances the shared record index that getProcess reports. close() closes all three outputs.
 */
package com.garralin.atlas.data.vector.shapefile.common

import java.nio.charset.Charset

import com.garralin.atlas.common.error.IoException
import com.garralin.atlas.common.io.StandardOutput
import com.garralin.atlas.data.vector.common.feature.sf.{SimpleFeatureBuilderUtils, Transform}
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import com.garralin.atlas.data.vector.shapefile.common.dbf.{DbaseFileHeader, DbaseFileWriter}
import com.garralin.atlas.data.vector.shapefile.common.shp.{ShpHeader, ShpWriter}
import org.geotools.feature.simple.SimpleFeatureBuilder
import org.locationtech.jts.geom.Geometry
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

import scala.collection.JavaConverters._
import scala.util.Try

/**
 *
 * @Description: SimpleFeature内存集合->ShapeFile 迭代器
 *
 **/
class ShapeFileWriteIterator extends Iterator[SimpleFeature] with AutoCloseable{
  private var sft: SimpleFeatureType = _
  private var transformSft: SimpleFeatureType = _
  private var rawGeoIndex: Int = -1
  private var transformGeoIndex: Int = -1
  private var data:Iterator[SimpleFeature] = _
  private var charset: Charset = _

  private var dbfWriter: DbaseFileWriter = _
  private var shpWriter: ShpWriter = _

  private var shpHeader: ShpHeader = _
  private var shxHeader: ShpHeader = _

  private var dbfOutput: StandardOutput = _
  private var shpOutput: StandardOutput = _
  private var shxOutput: StandardOutput = _

  private var shpIndex: Int = 0
  private var shapeCount = -1

  def this(sft: SimpleFeatureType, transformSft: SimpleFeatureType,
           data:Iterator[SimpleFeature],
           dbfOutput: StandardOutput,
           shpOutput: StandardOutput,
           shxOutput: StandardOutput,
           charset: Charset){
    this()
    this.sft = sft
    this.transformSft = transformSft
    this.rawGeoIndex = sft.indexOf(sft.getGeomField)
    this.transformGeoIndex = transformSft.indexOf(transformSft.getGeomField)
    this.data = data
    this.charset = charset

    this.dbfOutput = dbfOutput
    this.shpOutput = shpOutput
    this.shxOutput = shxOutput
    init()
  }

  private def init(): Unit ={
    // Headers are written at the start of each output, so any output not at position 0 is rejected
    // with an IoException.
    if (dbfOutput.position != 0 ) {
      throw IoException("必须从位置:0 开始写入dbf文件")
    }
    if (shpOutput.position != 0 ) {
      throw IoException("必须从位置:0 开始写入shp文件")
    }
    if (shxOutput.position != 0 ) {
      throw IoException("必须从位置:0 开始写入shx文件")
    }
    shpWriter = new ShpWriter
    var dataSeq: Array[SimpleFeature] = null
    if (sft == transformSft){
      // The input must be read in full because writeHeaders needs every feature before any record
      // is written.
      dataSeq = data.toArray
    }
    else{
      val simpleFeatureBuilder = new SimpleFeatureBuilder(transformSft)
      val transform = Transform.getTransform(sft,transformSft)
      // Each feature is rebuilt with the transformed attribute values and keeps its original ID.
      dataSeq = data.map(sf=>{
        SimpleFeatureBuilderUtils.createSimpleFeature(simpleFeatureBuilder,
          transform.eval(sf.getAttributes.asScala),
          sf.getID)
      }).toArray
    }

    val tupleHeader = shpWriter.writeHeaders(dataSeq, shpOutput,shxOutput)
    shpHeader = tupleHeader._1
    shxHeader = tupleHeader._2

    // shx length is in 16-bit words: 50 for the header, 4 per record
    shapeCount = ((shxHeader.getFileLength - 50) / 4).toInt

    // For example, an shx length of 250 words gives (250 - 50) / 4 = 50, the record count written
    // into the dbf header.
    val dbfFileHeader = DbaseFileHeader(transformSft,charset,shapeCount)
    dbfWriter = new DbaseFileWriter(dbfFileHeader,charset)
    dbfWriter.writeHeader(dbfOutput)

    // The original iterator was consumed by toArray, so iteration continues over the buffered
    // array instead.
    data = dataSeq.toIterator
  }

  def getShpIndex: Int = {
    shpIndex
  }

  /**
   * Returns a whole percentage, truncated: 25 of 200 records written gives 12. With no records it
   * reports 100.
   */
  def getProcess:Int = {
    if (shapeCount == 0) 100
    else if (shpIndex == 0) 0
    else (shpIndex*100.0 / shapeCount).toInt
  }

  override def hasNext(): Boolean = data.hasNext

  override def next(): SimpleFeature = {
    val sf = data.next()
    shpWriter.writeGeometry(shpOutput,shxOutput,
      shpIndex,shpHeader.getShapeType,sf.getDefaultGeometry.asInstanceOf[Geometry])
    // The geometry column index in transformSft is passed along with the feature's attributes.
    dbfWriter.write(sf.getAttributes.asScala,transformGeoIndex,dbfOutput)
    // The index is incremented only after both writes, so the first record is written with index
    // 0.
    shpIndex += 1
    sf
  }

  override def close(): Unit = {
    // Each close is wrapped separately, so a failure on one output still lets the others close,
    // and the error is discarded.
    Try{
      if (dbfOutput != null) dbfOutput.close()
    }
    Try{
      if (shpOutput != null) shpOutput.close()
    }
    Try{
      if (shxOutput != null) shxOutput.close()
    }
  }
}

object ShapeFileWriteIterator{
  def apply(sft: SimpleFeatureType, transformSft: SimpleFeatureType,
            data:Iterator[SimpleFeature],
            dbfOutput: StandardOutput,
            shpOutput: StandardOutput,
            shxOutput: StandardOutput,
            charset: Charset): ShapeFileWriteIterator = {
    new ShapeFileWriteIterator(sft,transformSft,data,dbfOutput,
      shpOutput,shxOutput, charset)
  }
}
