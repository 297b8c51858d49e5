/*
 * Reads shapefile data as a partitioned source. partition turns each of the schema's per-file
 * feature types into parameter maps, each naming one file's shp, shx and dbf paths, the CQL and a
 * half-open range of 1-based feature ids. query later takes one such map, opens that file and
 * returns the features in the range that pass the filter. The dbf and shp headers are deserialized
 * from each feature type's user data rather than read from the files. The feature types and the
 * query range are taken when the DAO is built, so the queries still run after afterRead has
 * cleared them from the schema.
 */
package com.garralin.atlas.data.vector.shapefile.dao

import com.garralin.atlas.common.error.{GSparkException, NotFoundException, NotSupportException, UnCatchException}
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.common.utils.number.NumberRange
import com.garralin.atlas.common.`with`.WithClose
import com.garralin.atlas.data.common.data.AtlasDataModelRDao
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import com.garralin.atlas.data.vector.common.wkt.WktUtils
import com.garralin.atlas.data.vector.shapefile.common.ShapeFileReadIterator
import com.garralin.atlas.data.vector.shapefile.common.dbf.{DbaseFileHeader, IndexDbaseFileReader}
import com.garralin.atlas.data.vector.shapefile.common.shp.{IndexShpFileReader, ShpHeader, ShxReader}
import com.garralin.atlas.data.vector.shapefile.storage.common.ShapeFileStorageInfo
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.index.common.AtlasIndex
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.exception.ExceptionUtils
import org.geotools.filter.LiteralExpressionImpl
import org.geotools.filter.spatial.ContainsImpl
import org.locationtech.geomesa.filter.expression.AndImpl
import org.locationtech.geomesa.filter.expression.FastPropertyName.FastPropertyNameAttribute
import org.locationtech.geomesa.filter.factory.FastFilterFactory
import org.opengis.feature.simple.SimpleFeature
import org.opengis.filter.Filter

import scala.collection.mutable.{ArrayBuffer, Buffer}

/**
 * The self-type supplies _getStoragePath and _getStandardInput, through which every shp, shx and
 * dbf stream here is opened.
 */
abstract class ShapeFileDMRDao[F](storageParams: Map[String, String]) extends AtlasDataModelRDao with LazyLogging {
  this: FileSystemStorageInfo[F] =>

  /**
   * A schema that is not an AtlasVectorSchema makes this cast throw when the instance is built.
   */
  val atlasVectorSchema: AtlasVectorSchema = aSchema.asInstanceOf[AtlasVectorSchema]
  val storagePath: String = _getStoragePath(storageParams)
  private val simpleFeatureTypes = atlasVectorSchema.getSimpleFeatureTypes()
  private val queryRange = atlasVectorSchema.getQueryRange

  override def query[Q, R, T](atlasIndex: AtlasIndex[Q, R],
                              params: Map[String, String]): Iterator[T] = {
    // The partition index picks which file's feature type describes this read; a map built by
    // partition always carries it, and Map.apply throws if it is absent.
    val elementSft = simpleFeatureTypes(params(ShapeFileDMRDao.SHP_PARTITION_INDEX).toInt)

    val shpPath = params(ShapeFileStorageInfo.SHP)
    val shxPath = params(ShapeFileStorageInfo.SHX)
    val dbfPath = params(ShapeFileStorageInfo.DBF)

    val targetSft = atlasVectorSchema
    //解析cql
    val filter = getFilter(params)

    // The headers travel as strings in the feature type's user data, so the read needs no pass
    // over the file headers.
    val dbfHeaderString = elementSft.getUserData.get(ShapeFileStorageInfo.SHAPE_DBF_HEADER).asInstanceOf[String]
    val dbfHeader = DbaseFileHeader.deserialize(dbfHeaderString)
    val shpHeaderString = elementSft.getUserData.get(ShapeFileStorageInfo.SHAPE_SHP_HEADER).asInstanceOf[String]
    val shpHeader = ShpHeader.deserialize(shpHeaderString)

    val shxReader = getShxReader(shxPath)
    // Start is inclusive and end exclusive: partition writes recordCount + 1 as the end of a whole
    // file, so a file of 10 records becomes ids 1 until 11.
    val numberRange = NumberRange(
      params(ShapeFileDMRDao.PARTITION_NUM_START_FID).toInt,
      params(ShapeFileDMRDao.PARTITION_NUM_END_FID).toInt //!!!!end是圈前不是全圈
    )

    // These inputs are closed in the finally block below, on success and on failure alike; the dbf
    // input also when the shp input cannot be opened.
    val dbfInput = _getStandardInput(dbfPath, storageParams)
    val shpInput = try _getStandardInput(shpPath, storageParams) catch { case e: Throwable => dbfInput.close(); throw e }
    try {
      val shpReader = IndexShpFileReader(shpInput, shpHeader, shxReader)
      val dbfReader = IndexDbaseFileReader(dbfInput, dbfHeader)

      val sfIterator = ShapeFileReadIterator(elementSft, targetSft, shpReader, dbfReader)
      // The iterator yields only the records whose ids fall in this partition's range.
      sfIterator.setShapeIdRanges(Array(numberRange))

      // Every matching feature is collected before returning, because the streams are closed in
      // finally once this method exits.
      val result = Buffer[SimpleFeature]()
      while (sfIterator.hasNext) {
        val sf = sfIterator.next()
        if (filter.evaluate(sf))
          result.append(sf)
      }

      result.iterator.asInstanceOf[Iterator[T]]
    } catch {
      // Project exceptions are logged and rethrown unchanged; any other throwable is wrapped in
      // UnCatchException around its root cause.
      case e: GSparkException =>
        logger.error(ExceptionUtils.getRootCauseMessage(e))
        throw e
      case e: Throwable =>
        logger.error(ExceptionUtils.getRootCauseMessage(e))
        throw UnCatchException("未捕获异常:", ExceptionUtils.getRootCause(e))
    } finally {
      if (dbfInput != null)
        dbfInput.close()

      if (shpInput != null)
        shpInput.close()
    }
  }

  /**
   *  获取数据过滤条件
   */
  def getFilter(params: Map[String, String]): Filter = {
    // Combines the schema's query range and the CQL carried in params. With both, the result is
    // their AND; with one, that filter alone; with neither, Filter.INCLUDE.
    val geomIndex = atlasVectorSchema.indexOf(
      atlasVectorSchema.getGeomField)

    // The Contains filter takes the query range written as WKT as its first operand and the
    // geometry attribute, looked up by index, as its second, so features inside the range pass.
    val selectRangeFilter = queryRange.map(geometry => new ContainsImpl(
      new LiteralExpressionImpl(WktUtils.write(geometry)),
      new FastPropertyNameAttribute(
        atlasVectorSchema.getGeomField, geomIndex)
    ))

    // partition stores a missing CQL as null; isNotEmpty drops both null and empty strings, so
    // either case falls through to getOrElse.
    params.get(AtlasVectorSchema.SCHEMA_FILTER_CQL)
      .filter(StringUtils.isNotEmpty)
      .map(ecql => {
        var originFilter = FastFilterFactory.toFilter(atlasVectorSchema, ecql)
        //若有几何过滤器，则构建and条件
        if (selectRangeFilter.isDefined) {
          originFilter = new AndImpl(Array[Filter](originFilter, selectRangeFilter.get).toBuffer)
        }
        originFilter
      })
      .getOrElse(
        if (selectRangeFilter.isDefined) {
          selectRangeFilter.get
        }
        else {
          Filter.INCLUDE
        })
  }

  override def partition[Q, R](atlasIndex: AtlasIndex[Q, R],
                               params: Map[String, String]): Array[Map[String, String]] = {
    // A null here is passed on in every partition map, and getFilter then treats it as no CQL.
    val cql = params.getOrElse(AtlasVectorSchema.SCHEMA_FILTER_CQL, null)

    val sfts = simpleFeatureTypes

    val partitionMode = params.get(ShapeFileDMRDao.SHP_PARTITION_MODE)

    val arrayBuffer = new ArrayBuffer[Map[String, String]]()
    partitionMode match {
      // Splits each file into parts of at most numberPerData records. A missing parameter throws
      // NotFoundException, and a non-numeric one fails in toInt.
      case Some(ShapeFileDMRDao.PARTITION_BY_NUM) =>
        //单个文件最大数据
        val numberPerData = params.getOrElse(
          ShapeFileDMRDao.SHP_PARTITION_PARAMS, throw NotFoundException("没有找到读取数据时，单个数据划分参数!")
        ).toInt

        for (elementSftIndex <- sfts.indices) {
          val shpFilePath = sfts(elementSftIndex).getUserData.get(ShapeFileStorageInfo.SHP).toString
          val dbfFilePath = sfts(elementSftIndex).getUserData.get(ShapeFileStorageInfo.DBF).toString
          // The shx path is derived by swapping the shp path's extension for
          // ShapeFileStorageInfo.SHX; it is not taken from user data.
          val shxFilePath = StringUtils.substringBeforeLast(shpFilePath, ".") + "." + ShapeFileStorageInfo.SHX

          val shxReader = getShxReader(shxFilePath)
          val recordCount = shxReader.getRecordCount // 要素个数

          val baseParams = Map(
            ShapeFileStorageInfo.SHX -> shxFilePath,
            ShapeFileStorageInfo.SHP -> shpFilePath,
            ShapeFileStorageInfo.DBF -> dbfFilePath,
            AtlasVectorSchema.SCHEMA_FILTER_CQL -> cql
          )
          // A file that fits in one part, including an empty file, gets the whole range 1 until
          // recordCount + 1.
          if (recordCount <= numberPerData) {
            arrayBuffer.append(
              Map(
                ShapeFileDMRDao.SHP_PARTITION_INDEX -> elementSftIndex.toString,
                ShapeFileDMRDao.PARTITION_NUM_START_FID -> "1",
                ShapeFileDMRDao.PARTITION_NUM_END_FID -> (recordCount + 1).toString) ++ baseParams)
          } else {
            //单个文件拆分成多个分区
            //期望最大分区数
            val partitionNum = Math.ceil(recordCount.toDouble / numberPerData.toDouble).toInt
            // The step is spread evenly across parts. With 250 records and 100 per part:
            // partitionNum = 3 and perPartitionNum = ceil(83.3) = 84. That gives ranges 1–85,
            // 85–169 and 169–251, the last capped at recordCount + 1.
            val perPartitionNum = Math.ceil(recordCount.toFloat / partitionNum).toInt
            logger.debug(s"每个分区读取的图斑数量:$perPartitionNum")
            for (index <- 1 to recordCount by perPartitionNum) {
              val endId = Math.min(index + perPartitionNum, recordCount + 1)
              logger.debug(s"每个分区读取的fid范围:$index ~ $endId")
              arrayBuffer.append(
                Map(
                  ShapeFileDMRDao.SHP_PARTITION_INDEX -> elementSftIndex.toString,
                  ShapeFileDMRDao.PARTITION_NUM_START_FID -> index.toString,
                  ShapeFileDMRDao.PARTITION_NUM_END_FID -> endId.toString
                ) ++ baseParams
              )
            }
          }
        }

        arrayBuffer.toArray
      // Any mode other than PARTITION_BY_NUM is rejected.
      case Some(value) =>
        throw NotSupportException(s"不支持当前读取划分模式:${value}")
      case None =>
        //默认按original文件个数划分，即每个分区读取一个original文件
        for (index <- 0 until sfts.length) {
          val shpFilePath = sfts(index).getUserData.get(ShapeFileStorageInfo.SHP).toString
          val dbfFilePath = sfts(index).getUserData.get(ShapeFileStorageInfo.DBF).toString
          val shxFilePath = StringUtils.substringBeforeLast(shpFilePath, ".") + "." + ShapeFileStorageInfo.SHX

          // The shx file is read here only to size the whole-file range.
          val shxReader = getShxReader(shxFilePath)
          val recordCount = shxReader.getRecordCount // 要素个数

          arrayBuffer.append(
            Map(
              ShapeFileDMRDao.SHP_PARTITION_INDEX -> index.toString,
              AtlasVectorSchema.SCHEMA_FILTER_CQL -> cql,
              ShapeFileStorageInfo.SHX -> shxFilePath,
              ShapeFileStorageInfo.SHP -> shpFilePath,
              ShapeFileStorageInfo.DBF -> dbfFilePath,
              ShapeFileDMRDao.PARTITION_NUM_START_FID -> "1",
              ShapeFileDMRDao.PARTITION_NUM_END_FID -> (recordCount + 1).toString))
        }

        arrayBuffer.toArray
    }
  }

  /**
   * 构建fid到start offset的
   */
  def getShxReader(shxPath: String): ShxReader = {
    val shxInput = _getStandardInput(shxPath, storageParams)
    var shxReader: ShxReader = null
    WithClose(shxInput) {
      input =>
        shxReader = ShxReader(input)
    }
    shxReader
  }

  /**
   * Drops the per-file feature types and the user data that holds the headers and paths from the
   * schema; this DAO keeps its own references for later queries.
   */
  override def afterRead(): Unit = {
    atlasVectorSchema.setOriginDataName(null)
    atlasVectorSchema.setSimpleFeatureTypes(null)
    atlasVectorSchema.getSimpleFeatureType.getUserData.clear()
  }
}

object ShapeFileDMRDao {
  val SHP_SHX_JSON = "shp.shx.json"
  val SHP_BASE_PATH = "shp.base.path"
  /**
   * The value is the position, as a decimal string, of a file's feature type in
   * getSimpleFeatureTypes.
   */
  val SHP_PARTITION_INDEX = "shp.partition.index"
  val SHP_READ_PROCESS = "shp.read.process"
  val SHP_WRITE_PROCESS = "shp.write.process"

  //数据划分模式
  val SHP_PARTITION_MODE = "shp.partition.mode"

  //数据划分模式参数
  val SHP_PARTITION_PARAMS = "shp.partition.params"

  //按单个分区最大矢量数量划分
  val PARTITION_BY_NUM = "number_per_partition"

  /**
   * These keys hold the 1-based feature id range: start is inclusive and end exclusive.
   */
  val PARTITION_NUM_START_FID = "shp.partition.num.start.fid"
  val PARTITION_NUM_END_FID = "shp.partition.num.end.fid"
}
