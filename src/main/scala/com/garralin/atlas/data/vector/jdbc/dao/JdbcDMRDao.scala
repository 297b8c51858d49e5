/*
 * Reads vector features from a JDBC spatial store through GeoTools, either as one whole read or
 * split into numbered slices of a key column. partition is called first: it opens a short-lived
 * store with single-connection settings, measures the key range and returns one parameter map per
 * slice. query then takes one such map, turns it into a half-open key filter on a pooled data
 * source, and returns features rebuilt by handleFeature. handleFeature gives each feature an id,
 * converts its attributes to the schema, and linearizes, checks and optionally repairs its main
 * geometry. Every path that ends a read, or fails, clears the store's data source, removes it from
 * the pool and disposes the store.
 */
package com.garralin.atlas.data.vector.jdbc.dao

import com.garralin.atlas.common.config.AtlasSystemProperties._
import com.garralin.atlas.common.error.{NotFoundException, NotSupportException, VerificationException}
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.data.{AtlasDataModelDao, AtlasDataModelRDao}
import com.garralin.atlas.data.common.dataset.AtlasDataSetProvider
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.jdbc.common.{ScalaGeoToolsJdbcDelegate, ScalaGeoToolsJdbcParams}
import com.garralin.atlas.data.vector.common.feature.sf.{SimpleFeatureBuilderUtils, Transform}
import com.garralin.atlas.data.vector.common.feature.sft._
import com.garralin.atlas.data.vector.jdbc.storage.common.JdbcStorageInfo
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.index.common.AtlasIndex
import com.garralin.data.vector.jdbc.common.JdbcPoolManager
import org.apache.commons.lang3.StringUtils
import org.geotools.data.Query
import org.geotools.feature.simple.SimpleFeatureBuilder
import org.geotools.filter.text.ecql.ECQL
import org.geotools.jdbc._
import org.locationtech.geomesa.filter.factory.FastFilterFactory
import org.locationtech.jts.geom.util.GeometryFixer
import org.locationtech.jts.geom.{Geometry, GeometryFactory, GeometryUtils}
import org.locationtech.jts.operation.valid.IsValidOp
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}
import org.opengis.feature.`type`.GeometryDescriptor
import org.opengis.filter.Filter
import org.opengis.referencing.crs.CoordinateReferenceSystem

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.util.Try

/**
 * The schema passed in is cast to AtlasVectorSchema, so any other schema type fails here at
 * construction.
 */
class JdbcDMRDao (override var aSchema: AtlasSchema, storageParams: Map[String, String]) extends AtlasDataModelRDao with LazyLogging {
  val atlasVectorSchema = aSchema.asInstanceOf[AtlasVectorSchema]
  /**
   * Position of the main geometry field among the schema attributes; handleFeature skips geometry
   * processing when this is -1.
   */
  val geomIndex = atlasVectorSchema.indexOf(atlasVectorSchema.getGeomField)
  // Taken when the DAO is built, so the queries still run after afterRead has cleared them from the schema.
  private val simpleFeatureTypes = atlasVectorSchema.getSimpleFeatureTypes

  /**
   * Keeps the caller's storage settings except the keys listed in SINGLE_MODIFY_PARAMS, then adds
   * SINGLE_PARAM_MAP; only partition uses this map, for its one-off metadata store.
   */
  val singleConnectParams = storageParams.filterKeys(storageKey => !ScalaGeoToolsJdbcParams.SINGLE_MODIFY_PARAMS.contains(storageKey)) ++ ScalaGeoToolsJdbcParams.SINGLE_PARAM_MAP

  /**
   * Repair of invalid geometries is on unless the system property turns it off; streaming reads
   * are off unless the property turns them on.
   */
  val REPAIR_VECTOR = SystemProperty("atlas.data.vector.repair").toBoolean.getOrElse(true)
  val STREAM_READ = SystemProperty("atlas.data.read.stream").toBoolean.getOrElse(false)

  /***
   * 数据读取方法
   * @return scala.Iterator[T]
   */
  override def query[Q, R, T](atlasIndex: AtlasIndex[Q, R], queryParams: Map[String, String]): scala.Iterator[T] = {

    val partitionMode = queryParams.get(JdbcDMRDao.JDBC_PARTITION_MODE)
    // The pool key is built from the task id, and partition sets that id to the store URL, so all
    // slices of one store look up the same pooled data source.
    val datasourceId = "INPUT:" + queryParams.getOrElse(AtlasDataModelDao.DATA_TASK_ID, "1")

    // Read with apply, so a map without a partition index fails at once; every map that partition
    // returns carries one.
    val partitionId = queryParams(JdbcDMRDao.JDBC_PARTITION_INDEX)
    val cqlOpt = queryParams.get(AtlasVectorSchema.SCHEMA_FILTER_CQL)
    var filter = cqlOpt match {
      case Some(cql) =>
        FastFilterFactory.toFilter(atlasVectorSchema, cql)
      case None => Filter.INCLUDE
    }

    val sft = simpleFeatureTypes.head
    var oidField: String = null

    // Example: key minimum 100, 50 per slice, slice 2 gives start 200 and end 250, so the filter
    // keeps keys in [200, 250) together with the user's CQL filter.
    val composeFilter = partitionMode match {
      case Some(JdbcDMRDao.PARTITION_BY_NUM) =>
        val numberPerData = queryParams(JdbcDMRDao.JDBC_PARTITION_PARAMS).toInt
        val partitionIndex = queryParams(JdbcDMRDao.JDBC_PARTITION_INDEX).toInt
        val indexRange = JdbcStorageInfo.RichQueryParams(queryParams).getIndexRange
        oidField = indexRange.getAttributeName
        val startIndex = indexRange.getMin.toString.toLong + numberPerData.toLong * partitionIndex
        val endIndex = startIndex + numberPerData

        val ff = FastFilterFactory.factory
        // The feature type is registered with the factory before the property filters on the key
        // column are built.
        FastFilterFactory.sfts.set(sft)
        ff.and(List(
          filter,
          ff.greaterOrEqual(ff.property(oidField), ff.literal(startIndex)),
          ff.less(ff.property(oidField), ff.literal(endIndex))
        ).toBuffer[org.opengis.filter.Filter].asJava)
      case Some(JdbcDMRDao.PARTITION_BY_SPATIAL) =>
        throw NotSupportException("不支持当前的数据划分方式" + JdbcDMRDao.PARTITION_BY_SPATIAL)
      // No mode given: the whole filtered table is read as a single slice, and no key column is
      // set.
      case None =>
        // 不做分布式读取
        filter
    }

    // 不管是否并行都执行createDataSource， 便于后续释放datasource
    val params = ScalaGeoToolsJdbcParams.addDataSource(storageParams, JdbcPoolManager.getDataSource(datasourceId, ScalaGeoToolsJdbcDelegate.
      getJdbcDataSource(storageParams)))

    // 获取数据
    val (ds, dsf) = ScalaGeoToolsJdbcDelegate.getGeoToolsDataStore[JDBCDataStore](params, null)

    // 数据转换器
    var transform: Transform = null
    val sfBuilder = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(atlasVectorSchema)

    val geoFieldIndexes = atlasVectorSchema.getAttributeDescriptors.asScala
      .filter(p => p.isInstanceOf[GeometryDescriptor])
      .map(_.getLocalName)
      .map(atlasVectorSchema.indexOf(_)).toArray
    val hasGeoField = geoFieldIndexes.nonEmpty
    val currentCRS: CoordinateReferenceSystem = if (hasGeoField) {
      RichSimpleFeatureType(atlasVectorSchema).getCRS
    } else null
    val hasOidField = StringUtils.isNotEmpty(oidField)
    // Single-element arrays act as mutable counters shared by every handleFeature call of this
    // read: the running id starts at 0 and the dimension -1 means not yet seen.
    var autoIncreaseKeys = Array(0)
    var dimensions = Array(-1)
    val gf = new GeometryFactory()

    var sfIterator: org.geotools.data.simple.SimpleFeatureIterator = null
    var jdbcFeatureSource: org.geotools.data.simple.SimpleFeatureSource = null
    // If opening the source or starting the cursor fails, the pooled data source is released
    // before the error is rethrown, so a failed slice does not keep its connection.
    try {
      jdbcFeatureSource = ds.getFeatureSource(sft.getName.getLocalPart)
      transform = Transform.getTransform(jdbcFeatureSource.getSchema, atlasVectorSchema)
      val sfCollection = jdbcFeatureSource.getFeatures(composeFilter)
      sfIterator = sfCollection.features
    } catch {
      case e =>
        ScalaGeoToolsJdbcProxyUtils.setNullDataSource(ds)
        JdbcPoolManager.removeDataSource(datasourceId)
        ds.dispose()
        throw e
    }

    // Default mode reads every row into memory and closes the connection first; features are then
    // converted lazily while the caller iterates.
    if(!STREAM_READ){
      // 读取要素后 统一关闭数据库连接
      val jdbcResult = ArrayBuffer[SimpleFeature]()
      try {
        val startTime = System.currentTimeMillis()
        while (sfIterator.hasNext) {
          val sf = sfIterator.next()
          jdbcResult.append(sf)
        }
        // Log time is whole seconds from integer division, so reads under one second show 0s.
        sfIterator.close()
        println(s"筛选条件为：${ECQL.toCQL(composeFilter)}，的数据读取耗时为：${(System.currentTimeMillis() - startTime) / 1000}s")
      } finally{
        Try(ScalaGeoToolsJdbcProxyUtils.setNullDataSource(ds))
        Try(JdbcPoolManager.removeDataSource(datasourceId))
        Try(ds.dispose())
      }

      if (jdbcResult != null && jdbcResult.nonEmpty) {
        val jdbcResultIterator = jdbcResult.toArray.iterator
        new scala.Iterator[T] {
          override def hasNext: Boolean = jdbcResultIterator.hasNext

          override def next(): T = {
            val sf = jdbcResultIterator.next()
            handleFeature(sft, sf, hasOidField, oidField, transform, autoIncreaseKeys,
              dimensions, currentCRS, hasGeoField, geoFieldIndexes, gf, sfBuilder).asInstanceOf[T]
          }
        }
      } else Iterator.empty
    } else {
      // Streaming mode keeps the connection open until the cursor is used up or throws; the finish
      // flag stops a later hasNext from disposing the store a second time.
      new scala.Iterator[T] {
        private var finish = false

        override def hasNext: Boolean = {
          try {
            if(finish)return false
            if (sfIterator.hasNext) true
            else {
              //说明已经结束了
              //数据库连接要及时释放
              ScalaGeoToolsJdbcProxyUtils.setNullDataSource(ds)
              JdbcPoolManager.removeDataSource(datasourceId)
              ds.dispose()
              finish = true
              false
            }
          } catch {
            case e =>
              Try(ScalaGeoToolsJdbcProxyUtils.setNullDataSource(ds))
              Try(JdbcPoolManager.removeDataSource(datasourceId))
              Try(ds.dispose())
              throw e
          }
        }

        override def next(): T = {
          try {
            val sf = sfIterator.next()
            handleFeature(sft, sf, hasOidField, oidField, transform, autoIncreaseKeys,
              dimensions, currentCRS, hasGeoField, geoFieldIndexes, gf, sfBuilder).asInstanceOf[T]
          } catch {
            case e =>
              //异常时
              //数据库连接要及时释放
              Try(ScalaGeoToolsJdbcProxyUtils.setNullDataSource(ds))
              Try(JdbcPoolManager.removeDataSource(datasourceId))
              Try(ds.dispose())
              throw e
          }
        }
      }
    }
  }

  /**
   * Builds the output feature for one database row; the arrays autoIncreaseKeys and dimensions are
   * changed in place, so their state carries from row to row.
   */
  def handleFeature(sft: SimpleFeatureType,
                    sf: SimpleFeature,
                    hasOidField: Boolean,
                    oidField: String,
                    transform: Transform,
                    autoIncreaseKeys: Array[Int],
                    dimensions: Array[Int],
                    currentCRS: CoordinateReferenceSystem,
                    hasGeoField: Boolean,
                    geoFieldIndexes: Array[Int],
                    gf: GeometryFactory,
                    sfBuilder: SimpleFeatureBuilder): SimpleFeature = {
    //构造FID
    val fid = if(hasOidField){
      // With a key column, the id is that attribute's text; otherwise the running counter is used.
      sf.getAttribute(oidField).toString
    } else {
      //自增ID
      val currentKey = autoIncreaseKeys.head
      // The counter value is taken before the increment, so the first feature gets id 0, the next
      // 1, and so on.
      autoIncreaseKeys(0) += 1
      currentKey.toString
    }
    // Example: type name roads and id 17 give roads.17.
    val fidWithTypeName = sft.getName.getLocalPart + JdbcDMRDao.FID_DELIMITER + fid

    // 数据转换
    val values = transform.eval(sf.getAttributes.asScala)

    // 处理主几何字段
    if (geomIndex != -1 && values(geomIndex) != null && values(geomIndex).isInstanceOf[Geometry]) {
      val g = values(geomIndex).asInstanceOf[Geometry]
      // The first non-null main geometry fixes the dimension later used to build empty geometries
      // for null fields.
      if(dimensions.head==(-1)){
        //这里考虑空间库可能不是严格2维数据（比如包含M值）
        dimensions(0) = g.getDimension
      }
      // 带弧段的几何对象， 弧段转为直线段
      var ng = GeometryUtils.getLinearizeIfHasCurved(g, currentCRS)
      // 检查是否是拓扑错误的面
      val valid = try{
        // A geometry that cannot even be checked is reported with its WKT as a
        // VerificationException rather than passed on.
        IsValidOp.isValid(ng)
      } catch {
        case _: Throwable =>
          throw VerificationException("无法检查图斑拓扑:" + ng.toText)

      }
      // Invalid geometries are replaced by GeometryFixer output only when repair is enabled;
      // otherwise they are passed on unchanged.
      if(REPAIR_VECTOR && !valid){
        ng = GeometryFixer.fix(ng)
      }
      values(geomIndex) = ng
    }
    if (hasGeoField) {
      //这里考虑没有几何字段的情况，hasGeoField已经做了控制
      geoFieldIndexes.foreach(geoFieldIndex => {
        // Null geometry values become empty geometries of the recorded dimension, so every
        // geometry field holds a Geometry object.
        if(values.apply(geoFieldIndex)==null){
          //如果不是严格二维数据，则创建空几何的时候会有问题，比如postgis创建M值几何对象所用的type=3001和二维用的type=2001是不一样的
          //因此这里这样创建，表示根据数据自动处理
          values(geoFieldIndex) = gf.createEmpty(dimensions(0))
        }
        // User data is cleared on every geometry field, including the empty ones just created.
        values(geoFieldIndex).asInstanceOf[Geometry].setUserData(null)
      })
    }

    // 生成新要素
    SimpleFeatureBuilderUtils.createSimpleFeature(sfBuilder, values, fidWithTypeName)
  }

  // 根据查询条件划分查询， 有两种模式， 一种按照要素数量划分， 一种按照空间划分
  override def partition[Q, R](atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Array[Map[String, String]] = {
    // Uses a separate store built from the single-connection settings; the finally block closes
    // its pool and disposes it, whatever the result.
    val (jdbcDataStore, jdbcDataStoreFactory)= ScalaGeoToolsJdbcDelegate.
      getGeoToolsDataStore[JDBCDataStore](singleConnectParams, null)
    val dataStoreUrl = ScalaGeoToolsJdbcDelegate.
      getDataStoreUrl(jdbcDataStore,jdbcDataStoreFactory, singleConnectParams)
    try{
      val partitionMode = params.get(JdbcDMRDao.JDBC_PARTITION_MODE)
      val cqlOpt = params.get(AtlasVectorSchema.SCHEMA_FILTER_CQL)
      var filter = cqlOpt match {
        case Some(cql) =>
          FastFilterFactory.toFilter(atlasVectorSchema, cql)
        case None => Filter.INCLUDE
      }
      val sft = simpleFeatureTypes.head
      val query = new Query(sft.getTypeName, filter)
      partitionMode match {
        case Some(JdbcDMRDao.PARTITION_BY_NUM) =>
          // The per-slice count is required in this mode; a missing value throws
          // NotFoundException.
          var numberPerData = params.getOrElse(JdbcDMRDao.JDBC_PARTITION_PARAMS,
            throw NotFoundException("没有找到读取数据时，单个数据划分参数!")).toInt

          // A named partition column must exist in the schema and its range is measured under the
          // query's filter; without one, the primary key range is used.
          val indexRange = params.get(JdbcStorageInfo.ATLAS_PARTITION_COLUMN).map(iColumn => {
            if (atlasVectorSchema.indexOf(iColumn) < 0)
              throw NotFoundException(s"没有找到指定主键:${iColumn}!")
            GeoToolsJdbcProxyUtils.getRange(jdbcDataStore,
              sft,
              iColumn, query)
          }).getOrElse({
            GeoToolsJdbcProxyUtils.getPkRange(jdbcDataStore,
              sft,
              query)
          })

          val indexMin = indexRange.getMin.toString.toLong
          val indexMax = indexRange.getMax.toString.toLong
          // The range is inclusive: min 1 and max 1000 give 1000.
          val totalRange = indexMax - indexMin + 1

          if(numberPerData < 1)
            throw VerificationException("参数检查错误，设置的每个分区的图斑数量必须大于等于1")
          // Example: range 1000 and 300 per slice give ceil(3.33) = 4 slices.
          var numPartitions = Math.ceil(totalRange.toDouble / numberPerData.toDouble).toInt
          if(params.contains(AtlasDataSetProvider.PREFER_PARTITION_NUM)){
            //如果设定了建议分区数目，则进行调整
            val preferPartitionNum = params.apply(AtlasDataSetProvider.PREFER_PARTITION_NUM).toInt
            // A preferred count changes the plan only if it exceeds 1.2 times the computed count.
            // Range 1000, 4 slices and preferred 10 give 10 slices of 100; preferred 2000 exceeds
            // the range, so slices of 5 are used, giving 200.
            if(preferPartitionNum > 1.2 * numPartitions){
              if(preferPartitionNum > totalRange){
                //兜底防止过大
                numberPerData = 5
                numPartitions = Math.ceil(totalRange.toDouble / numberPerData.toDouble).toInt
              } else {
                numPartitions = preferPartitionNum
                numberPerData = Math.ceil(totalRange.toDouble / numPartitions.toDouble).toInt
              }
            }
          }

          // The filter is sent back as CQL text, so query parses it again for each slice.
          var partitionParams = Map[String, String](
            AtlasVectorSchema.SCHEMA_FILTER_CQL -> ECQL.toCQL(filter),
            JdbcDMRDao.JDBC_PARTITION_PARAMS -> numberPerData.toString,
            JdbcDMRDao.JDBC_PARTITION_MODE -> JdbcDMRDao.PARTITION_BY_NUM)

          // The measured range goes into the shared map, so query can read its minimum and column
          // name to place each slice.
          partitionParams = JdbcStorageInfo.RichQueryParams(partitionParams).addIndexRange(indexRange)
          (0 until numPartitions).map(i => {
            // Each slice gets its own index and the store URL as task id, which query uses as the
            // pool key.
            partitionParams ++ Map(
              JdbcDMRDao.JDBC_PARTITION_INDEX -> i.toString,
              AtlasDataModelDao.DATA_TASK_ID -> dataStoreUrl
            )
          }).toArray
        case Some(JdbcDMRDao.PARTITION_BY_SPATIAL) =>
          throw NotSupportException("不支持当前的数据划分方式" + JdbcDMRDao.PARTITION_BY_SPATIAL)
        case Some(value) =>
          throw NotSupportException("不支持当前读取划分模式:" + value)
        // With no mode, a single map with index 0 is returned, and query reads the whole filtered
        // table from it.
        case None =>
          Array(Map(
            AtlasVectorSchema.SCHEMA_FILTER_CQL -> ECQL.toCQL(filter),
            JdbcDMRDao.JDBC_PARTITION_INDEX -> "0",
            AtlasDataModelDao.DATA_TASK_ID -> dataStoreUrl)
          )
      }
    } finally {
      // The Hikari pool is closed only if it exists and is still open, and the store is disposed
      // after that.
      val jdbcDataSource = jdbcDataStore.getDataSource
      if(jdbcDataSource!=null
        && jdbcDataSource.isInstanceOf[com.zaxxer.hikari.HikariDataSource]
        && !jdbcDataSource.asInstanceOf[com.zaxxer.hikari.HikariDataSource].isClosed){
        jdbcDataSource.asInstanceOf[com.zaxxer.hikari.HikariDataSource].close()
      }
      jdbcDataStore.dispose()
    }
  }

  /**
   * Drops the origin name and feature-type list from the shared schema, then clears the user data
   * of the feature type it still returns.
   */
  override def afterRead(): Unit = {
    atlasVectorSchema.setOriginDataName(null)
    atlasVectorSchema.setSimpleFeatureTypes(null)
    atlasVectorSchema.getSimpleFeatureType.getUserData.clear()
  }
}

/**
 * Parameter keys and mode names shared by partition and query, so both sides read and write the
 * same map entries.
 */
object JdbcDMRDao {
  // 要素id的规范： typeName + jdbcDMRDao.FID_DELIMITER + id
  val FID_DELIMITER = "."
  val JDBC_READ_PROCESS = "atlas.data.vector.jdbc.read.process"

  // 数据读取方式
  val JDBC_PARTITION_MODE = "jdbc.partition.mode"

  // 使用分页查询方式
  val PARTITION_BY_NUM = "number_per_partition"

  // 使用空间划分方式
  val PARTITION_BY_SPATIAL = "SpatialTaskNum"

  // 分页查询单次读取的数量
  val JDBC_PARTITION_PARAMS = "jdbc.partition.params"

  // 分区数量
  val JDBC_PARTITION_NUMBER = "jdbc.partition.number"

  // 索引值
  val JDBC_PARTITION_INDEX = "jdbc.partition.index"
}
