/*
 * Reads File Geodatabase vector layers in parallel pieces, with the object holding the parameter
 * keys that the two phases share. partition reads each layer's row count (maxRows) from the index
 * header kept in its feature type's user data. It splits that count into half-open row ranges and
 * emits one parameter map per range. query takes one such map, rebuilds both headers, and opens
 * the layer's table and tablx streams. It then returns a feature iterator filtered by the combined
 * CQL and query-range filter. The feature types and the query range are taken when the DAO is
 * built, so the queries still run after afterRead has cleared them from the schema.
 */
package com.garralin.atlas.data.vector.filegdb.dao

import com.garralin.atlas.common.config.AtlasSystemProperties.SystemProperty
import com.garralin.atlas.common.error.{NotFoundException, NotSupportException}
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.common.utils.number.NumberRange
import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataName}
import com.garralin.atlas.data.common.dataset.AtlasDataSetProvider
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.vector.common.feature.sf.Transform
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import com.garralin.atlas.data.vector.common.wkt.WktUtils
import com.garralin.atlas.data.vector.filegdb.common.ParseGDB.FileGdb
import com.garralin.atlas.data.vector.filegdb.common.ParseGDB.FileGdb.HeaderOpt
import com.garralin.atlas.data.vector.filegdb.common.ParseGDB.index.GDBIndexHeader
import com.garralin.atlas.data.vector.filegdb.common.ParseGDB.table.GDBTableHeader
import com.garralin.atlas.data.vector.filegdb.storage.common.FileGdbStorageInfo
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.index.common.AtlasIndex
import org.apache.commons.lang3.StringUtils
import org.geotools.filter.LiteralExpressionImpl
import org.geotools.filter.spatial.ContainsImpl
import org.locationtech.geomesa.filter.expression.AndImpl
import org.locationtech.geomesa.filter.expression.FastPropertyName.FastPropertyNameAttribute
import org.locationtech.geomesa.filter.factory.FastFilterFactory
import org.opengis.filter.Filter

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.util.Try

/**
 * filegdb矢量数据的查询解析
 */
object FileGdbDMRDao {
  // GDB所在的基础目录
  val GDB_BASE_PATH = "gdb.base.path"
  // 当前读取的分区
  val GDB_PARTITION_INDEX = "gdb.partition.index"

  // 当前读取进度的具体属性信息(存放在partition中，map类型)
  val GDB_READ_PROCESS = "gdb.read.process"

  // 读取数据时的划分模式
  val GDB_PARTITION_MODE = "gdb.partition.mode"
  // 读取数据时划分参数
  val GDB_PARTITION_PARAMS = "gdb.partition.params"

  // 按照固定的单个分区要素个数进行划分
  val PARTITION_BY_NUM = "number_per_partition"

  // partition: 划分分区的起始序号(包含)
  val PARTITION_NUM_START_INDEX = "gdb.partition.num.start.index"
  // partition: 划分分量的结束序号(不包含)
  val PARTITION_NUM_END_INDEX = "gdb.partition.num.end.index"
}

/**
 * The self-type means any concrete subclass must also be a FileSystemStorageInfo[F], so storage
 * access and this reader are always combined in one object.
 */
abstract class FileGdbDMRDao[F](storageParams: Map[String, String])
  extends AtlasDataModelRDao with LazyLogging {
  this: FileSystemStorageInfo[F] =>

  /**
   * These vals are evaluated once, in declaration order, when the instance is built, so the schema
   * and storage path are fixed for its lifetime.
   */
  val atlasVectorSchema: AtlasVectorSchema = aSchema
  val storagePath: String = _getStoragePath(storageParams)
  private val simpleFeatureTypes = atlasVectorSchema.getSimpleFeatureTypes
  private val queryRange = atlasVectorSchema.getQueryRange
  /**
   * Without the system property this is false, which selects the non-stream path in query.
   */
  val STREAM_READ = SystemProperty("atlas.data.read.stream").toBoolean.getOrElse(false)

  override def query[Q, R, T](atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Iterator[T] = {
    // params must be a map produced by partition: Map.apply throws if the partition index, start
    // or end key is missing.
    val elementSft = simpleFeatureTypes
      .apply(params(FileGdbDMRDao.GDB_PARTITION_INDEX).toInt)
    val currentDataName = new AtlasDataName(elementSft.getName.getNamespaceURI, elementSft.getName.getLocalPart)
    val layerPathPrefix = elementSft.getUserData.get(FileGdbStorageInfo.GDB_LAYER_PATH_PREFIX).asInstanceOf[String]

    // 这个返回的是最原始的sft(各个分区都存在)
    val targetSft = atlasVectorSchema
    // A null or empty CQL still yields a filter, either the query-range Contains filter or
    // Filter.INCLUDE.
    val filter = getFilter(params)

    val gdbTableHeader = GDBTableHeader.deserialize(elementSft.getAttributeDescriptors.asScala,
      elementSft.getUserData.get(HeaderOpt.GDB_TABLE_HEADER).asInstanceOf[String])
    val gdbIndexHeader = GDBIndexHeader.deserialize(
      elementSft.getUserData.get(HeaderOpt.GDB_TABLX_HEADER).asInstanceOf[String])
    // The range is start-inclusive and end-exclusive, matching the keys partition writes.
    val numberRange = NumberRange(params(FileGdbDMRDao.PARTITION_NUM_START_INDEX).toInt,
      params(FileGdbDMRDao.PARTITION_NUM_END_INDEX).toInt)

    val transform = Transform.getTransform(elementSft, targetSft)

    // 获取输入流; the table stream is closed again when the index stream cannot be opened
    val tableInput = _getStandardInput(layerPathPrefix + "." + FileGdb.TABLE_SUFFIX, storageParams)
    val tablxInput = try _getStandardInput(layerPathPrefix + "." + FileGdb.TABLX_SUFFIX, storageParams)
      catch { case ex: Throwable => Try(tableInput.close()); throw ex }

    // For example, start 100 and end 200 read 100 rows beginning at row 100.
    val numRowsToRead = numberRange.endNumber - numberRange.startNumber
    // If the row iterator cannot be built, both streams are closed quietly and the original error
    // is rethrown, so no stream leaks on failure.
    val rowIterator = try {
      FileGdb.getRowIterator(tableInput, tablxInput, gdbTableHeader, gdbIndexHeader, numberRange.startNumber, numRowsToRead)
    } catch {
      case ex: Throwable => {
        Try(tableInput.close())
        Try(tablxInput.close())
        throw ex
      }
    }

    logger.info(s"开始读取:${AtlasDataName.serializable(currentDataName)},id范围：(${numberRange.startNumber},${numberRange.endNumber})")
    val endMessage = s"${AtlasDataName.serializable(currentDataName)},id范围：(${numberRange.startNumber}," +
      s"${numberRange.endNumber})，读取完成!"

    // 根据配置选择使用是否使用流迭代器
    val iterator = if (!STREAM_READ) {
      // In non-stream mode the finally block closes both streams and logs the end message as soon
      // as the iterator is built, whether building succeeds or throws.
      try {
        FileGdb.getSimpleFeatureIterator(
          currentDataName,
          targetSft,
          transform,
          gdbTableHeader,
          rowIterator,
          filter)
      }
      finally {
        Try(tableInput.close())
        Try(tablxInput.close())
        logger.info(endMessage)
      }
    } else {
      // In stream mode this method never closes the streams; they and the end message are handed
      // to the stream iterator instead.
      FileGdb.getSimpleFeatureStreamIterator(
        currentDataName,
        targetSft,
        transform,
        gdbTableHeader,
        rowIterator,
        filter,
        tableInput,
        tablxInput,
        null,
        null,
        endMessage)
    }
    // The cast is unchecked; callers choose T and receive whatever the FileGdb iterator yields.
    iterator.asInstanceOf[Iterator[T]]
  }

  /**
   * Four cases arise: with CQL and a query range, an And of both; with CQL only, the CQL filter;
   * with a range only, the Contains filter; with neither, Filter.INCLUDE.
   */
  def getFilter(params: Map[String, String]) = {
    // 几何字段在schema中的序号
    val geomIndex = atlasVectorSchema.indexOf(atlasVectorSchema.getGeomField)

    // 只读取参考范围内的数据
    val selectRangeFilter = queryRange
      .map(geometry => {
        // The query-range geometry, passed as a WKT literal, must contain the geometry attribute,
        // which is addressed by both name and schema index.
        new ContainsImpl(
          new LiteralExpressionImpl(WktUtils.write(geometry)),
          new FastPropertyNameAttribute(atlasVectorSchema.getGeomField, geomIndex))
      })

    params.get(AtlasVectorSchema.SCHEMA_FILTER_CQL)
      .filter(x => {
        // An empty CQL string is treated the same as an absent one.
        StringUtils.isNotEmpty(x)
      })
      .map(ecql => {
        // 过滤不合格的数据
        val originFilter = FastFilterFactory.toFilter(atlasVectorSchema, ecql)
        if (selectRangeFilter.isDefined) {
          new AndImpl(Array(originFilter, selectRangeFilter.get).toBuffer)
        } else {
          originFilter
        }
      })
      .getOrElse({
        // 没有query filter，则使用裁切filter或include
        if (selectRangeFilter.isDefined) {
          selectRangeFilter.get
        } else {
          Filter.INCLUDE
        }
      })
  }

  override def partition[Q, R](atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Array[Map[String, String]] = {
    // cql may be null here and is copied into every partition map as is.
    val cql = params.getOrElse(AtlasVectorSchema.SCHEMA_FILTER_CQL, null)

    //    要素层数据，可能包含多个要素集
    //    每个分区为一个要素集，减少单个分区数据读取量
    val sfts = simpleFeatureTypes
    val partitionMode = params.get(FileGdbDMRDao.GDB_PARTITION_MODE)

    val arrayBuffer = new ArrayBuffer[Map[String, String]]
    partitionMode match {
      // In this mode each layer is cut into ranges of roughly numberPerData rows, possibly
      // adjusted toward the preferred total partition count.
      case Some(mode) if FileGdbDMRDao.PARTITION_BY_NUM == mode =>
        var preferPartitionNum = -1
        // 期望的总分区个数，用于修正单个分区要素个数
        if (params.contains(AtlasDataSetProvider.PREFER_PARTITION_NUM)) {
          // A non-numeric value makes toInt throw NumberFormatException.
          preferPartitionNum = params.apply(AtlasDataSetProvider.PREFER_PARTITION_NUM).toInt
        }

        for (elementSftIndex <- sfts.indices) {
          // Read again for every layer because the correction below may overwrite it for the
          // previous layer; a missing value throws NotFoundException.
          var numberPerData = params.getOrElse(FileGdbDMRDao.GDB_PARTITION_PARAMS, {
            throw NotFoundException("没有找到读取数据时，单个数据划分参数!")
          }).toInt
          val gdbIndexHeader = GDBIndexHeader.deserialize(
            sfts(elementSftIndex).getUserData.get(HeaderOpt.GDB_TABLX_HEADER).asInstanceOf[String])
          val recordCount = gdbIndexHeader.maxRows
          var numPartitions = Math.ceil(recordCount / numberPerData.toDouble).toInt
          // 对文件个数进行修正
          if (preferPartitionNum != -1 && preferPartitionNum > 1.2 * numPartitions) {
            // 给定的分区个数大于实际划分的分区个数
            if (preferPartitionNum > recordCount) {
              // 要素个数小于给定的分区个数，则按照每个分区5个要素进行划分
              numberPerData = 5
              numPartitions = Math.ceil(recordCount / numberPerData.toDouble).toInt
            } else {
              // 按照给定的分区进行划分
              numPartitions = preferPartitionNum
              numberPerData = Math.ceil(recordCount / numPartitions.toDouble).toInt
            }
          }

          val baseParams = Map(
            AtlasVectorSchema.SCHEMA_FILTER_CQL -> cql,
            FileGdbDMRDao.GDB_PARTITION_INDEX -> elementSftIndex.toString,
          )

          // A layer that fits in one range, including one with zero rows, becomes a single range
          // from 0 to recordCount.
          if (recordCount <= numberPerData) {
            arrayBuffer.append(
              Map(
                FileGdbDMRDao.PARTITION_NUM_START_INDEX -> 0.toString,
                FileGdbDMRDao.PARTITION_NUM_END_INDEX -> recordCount.toString) ++ baseParams)
          }
          else {

            // 计算当前要素划分的分区个数
            val partitionNum = Math.ceil(recordCount / numberPerData.toDouble).toInt

            // 计算每个分区的元素个数
            val perPartitionNum = Math.ceil(recordCount.toFloat / partitionNum).toInt
            // 分区
            (0 until recordCount by perPartitionNum).foreach(index => {
              // The last range is clamped so it never passes recordCount.
              val endId = Math.min(index + perPartitionNum, recordCount)
              arrayBuffer.append(
                Map(
                  FileGdbDMRDao.PARTITION_NUM_START_INDEX -> index.toString,
                  FileGdbDMRDao.PARTITION_NUM_END_INDEX -> endId.toString) ++ baseParams)
            })
          }
        }
        arrayBuffer.toArray
      // Any mode other than the per-count mode is rejected.
      case Some(mode) => throw NotSupportException(s"不支持当前读取划分模式:${mode}")
      // Without a mode, each layer becomes exactly one partition covering all of its rows.
      case None =>
        for (index <- 0 until sfts.length) {
          val gdbIndexHeader = GDBIndexHeader.deserialize(
            sfts(index).getUserData.get(HeaderOpt.GDB_TABLX_HEADER).asInstanceOf[String])
          val recordCount = gdbIndexHeader.maxRows
          arrayBuffer.append(
            Map(
              AtlasVectorSchema.SCHEMA_FILTER_CQL -> cql,
              FileGdbDMRDao.GDB_PARTITION_INDEX -> index.toString,
              FileGdbDMRDao.PARTITION_NUM_START_INDEX -> 0.toString,
              FileGdbDMRDao.PARTITION_NUM_END_INDEX -> recordCount.toString))
        }
        arrayBuffer.toArray
    }
  }

  /**
   * 每个分区获取数据完成后需要执行的操作
   */
  override def afterRead(): Unit = {
    // Clears the schema's type list, origin name and user data; this DAO keeps its own references
    // to the layer types, whose user data holds the headers that query reads.
    atlasVectorSchema.setOriginDataName(null)
    atlasVectorSchema.setSimpleFeatureTypes(null)
    atlasVectorSchema.getSimpleFeatureType.getUserData.clear()
  }
}
