/*
 * Adapts a GeoTools JDBC data store to the AtlasStorageInfo contract. _canProcess picks a
 * JDBCDataStoreFactory from the parameters and keeps them, connection() opens the JDBCDataStore
 * with single-connection settings, and the schema methods, DAO factories and close() all use that
 * shared store, so the calls must run in that order. getSchema turns a table's feature type into
 * an AtlasVectorSchema whose bounding box comes from the CQL filter's geometries and, when
 * enabled, the table's queried extent. The companion object holds the parameter keys and implicit
 * helpers that pack index ranges and primary-key settings into string maps.
 */
package com.garralin.atlas.data.vector.jdbc.storage.common

import com.garralin.atlas.common.config.AtlasSystemProperties._
import com.garralin.atlas.common.error.{NotImplementedException, ParamException}
import com.garralin.atlas.common.utils.CollectionUtils
import com.garralin.atlas.common.`with`.WithTargetClass
import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.jdbc.common.{ScalaGeoToolsJdbcDelegate, ScalaGeoToolsJdbcParams}
import com.garralin.atlas.data.vector.common.feature.sft.{SimpleFeatureTypeUtils, _}
import com.garralin.atlas.data.vector.common.jts.JTSUtils
import com.garralin.atlas.data.vector.jdbc.dao.{JdbcDMRDao, JdbcDMWDao}
import com.garralin.atlas.data.vector.jdbc.datastore.JdbcAtlasDataStore
import com.garralin.atlas.dataset.common.manager.DataManager
import com.garralin.atlas.dataset.vector.common.{AtlasVectorSchema, AtlasVectorSchemaUtils}
import com.garralin.data.vector.jdbc.common.JdbcHelper
import com.zaxxer.hikari.HikariDataSource
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.exception.ExceptionUtils
import org.geotools.data.Query
import org.geotools.jdbc._
import org.geotools.util.factory.Hints
import org.locationtech.geomesa.filter.FilterHelper
import org.locationtech.geomesa.filter.factory.FastFilterFactory
import org.locationtech.jts.geom.{Envelope, Geometry, GeometryUtils}
import org.opengis.feature.simple.SimpleFeatureType
import org.opengis.filter.Filter

import scala.collection.JavaConverters._

/**
  * jdbc数据库
  */
class JdbcStorageInfo extends AtlasStorageInfo {

  import JdbcStorageInfo._

  /**
   * Set by _canProcess and null until then; connection() hands it to the delegate to build the
   * store.
   */
  var jdbcDataStoreFactory: JDBCDataStoreFactory = _
  /**
   * Assigned by connection() and shared by every schema call, the DAO setup and close(), so none
   * of them may run before connecting.
   */
  var jdbcDataStore: JDBCDataStore = _
  /**
   * Parameters accepted by _canProcess; they are merged into read-DAO parameters and passed
   * unchanged to the write DAO.
   */
  var storageParams: Map[String, String] = _

  override def connection(): Boolean = {
    // Removes every caller key listed in SINGLE_MODIFY_PARAMS, then appends SINGLE_PARAM_MAP, so
    // the fixed single-connection values always take effect for those keys.
    val singleConnectParams = storageParams.filterKeys(storageKey =>
      !ScalaGeoToolsJdbcParams.SINGLE_MODIFY_PARAMS.contains(storageKey)) ++
      ScalaGeoToolsJdbcParams.SINGLE_PARAM_MAP
    // Only the store is kept from the returned pair; the method reports true whenever the delegate
    // returns, and failures surface as exceptions.
    val (nJdbcDataStore, _) = ScalaGeoToolsJdbcDelegate.getGeoToolsDataStore[JDBCDataStore](singleConnectParams, jdbcDataStoreFactory)
    jdbcDataStore = nJdbcDataStore
    true
  }

  override def createSchema(schema: AtlasSchema, storageName: AtlasDataName, params: Map[String, String]): Unit = {
    WithTargetClass[AtlasVectorSchema](schema, { vectorSchema: AtlasVectorSchema =>
      if (StringUtils.isNotEmpty(storageName.localName)) {
        // Defaults give an overwriting, forced write; the spatial index is built unless the key is
        // present and not "true" (forall on None is true), and non-boolean text makes toBoolean
        // throw.
        val isAppend = params.getOrElse(AtlasStorageInfo.STORAGE_IS_APPEND, "false").toBoolean
        val writeForce = params.getOrElse(AtlasStorageInfo.STORAGE_WRITE_FORCE, "true").toBoolean
        val isCreateSpatialIndex = params.get(ATLAS_CREATE_SPATIAL_INDEX).forall(x => x.toBoolean)

        val isOverride = !isAppend
        // Both primary-key settings are None when their keys are absent and are passed through as
        // options.
        val pkColumn = params.getPkColumn
        val pkName = params.getPkName
        JdbcHelper.createSchema(jdbcDataStore, storageName, vectorSchema, isOverride, writeForce, isCreateSpatialIndex,
          pkColumn, pkName)
      }
    })
  }

  override def getSchema(storageName: AtlasDataName,
                         dataName: AtlasDataName,
                         params: Map[String, String]): AtlasSchema = {
    if (StringUtils.isEmpty(storageName.localName)) {
      val msg = s"必须设置读取表的名称!"
      throw ParamException(msg)
    }

    // Kept as a var because a requested default geometry column replaces this type further down.
    var sft = GeoToolsJdbcProxyUtils.getSchema(jdbcDataStore, storageName.localName)
    //不进行处理
    if (params.get(ATLAS_RAW_SCHEMA).exists(_.toBoolean)) {
      // Raw mode skips filtering, extent and dimension handling, and names the schema after the
      // table rather than dataName.
      sft.getUserData.clear()
      val rawAtlasVectorSchema = new AtlasVectorSchema(storageName)
      rawAtlasVectorSchema.setSimpleFeatureType(sft)
      return rawAtlasVectorSchema
    }

    val selectColumnsOpt = params.get(AtlasVectorSchema.SCHEMA_SELECT_COLUMNS)
    // CQL is parsed against the table's own type; with no filter parameter every row is included.
    val filter = params.get(AtlasVectorSchema.SCHEMA_FILTER_CQL).map(FastFilterFactory.toFilter(sft, _)).getOrElse(Filter.INCLUDE)

    val atlasVectorSchema = new AtlasVectorSchema(dataName)
    var selectRangeOpt: Option[Geometry] = None

    var geometryName: String = null
    var dataType: String = null
    if (sft.getGeometryDescriptor != null) {
      // Read before any default-geometry swap, so the dimension comes from the table's original
      // geometry column.
      val dimension = sft.getGeometryDescriptor.getUserData.get(Hints.COORDINATE_DIMENSION).asInstanceOf[Integer]
      //设置默认geometry
      val geometryColumnOpt = params.get(JdbcStorageInfo.ATLAS_DEFAULT_GEOMETRY)
      if (geometryColumnOpt.isDefined) {
        sft = SimpleFeatureTypeUtils.createSimpleFeatureType(sft, geometryColumnOpt.get)
      }
      //clip dimension
      val filterVisitor = FilterHelper.extractGeometries(sft, filter, sft.getGeometryDescriptor.getLocalName)
      if (filterVisitor.nonEmpty) {
        val union = JTSUtils.toUnionGeometry(filterVisitor.values)
        //保存cql几何范围
        selectRangeOpt = Some(union)
      }

      val query = new Query(storageName.localName, filter)

      // The extent query runs when the system property is true or unset, or when the boundary
      // parameter is true; a failure is logged and treated as no extent, so the schema still
      // loads.
      val envelope = if (SystemProperty(ATLAS_IS_QUERY_ENVELOPE).toBoolean.getOrElse(true) ||
        params.get(AtlasStorageInfo.STORAGE_BOUNDARY).exists(_.toBoolean)) {
        logger.info(s"针对表:${sft.getTypeName}进行外包范围聚合查询")
        val startTime = System.currentTimeMillis()
        try {
          val b = GeoToolsJdbcProxyUtils.getBounds(jdbcDataStore, sft, query)
          logger.info(s"完成表:${sft.getTypeName}外包范围查询,耗时:${System.currentTimeMillis() - startTime},值为:${
            new Envelope(b.getMinX, b.getMaxX, b.getMinY, b.getMaxY)
          }")
          b
        } catch {
          case t: Throwable =>
            logger.error(s"查询图形外包范围失败:${ExceptionUtils.getStackTrace(t)}")
            null
        }
      } else {
        null
      }

      // With only an extent, it becomes the range; with both, the intersection replaces the filter
      // range only when non-empty. Example: filter box x 0..10, extent x 5..20 gives x 5..10.
      if (envelope != null && !envelope.isNull) {
        val envelopeGeom = JTSUtils.toGeometry(envelope)
        if (selectRangeOpt.isDefined) {
          val selectRange = JTSUtils.intersection(envelopeGeom, selectRangeOpt.get)
          if (selectRange != null && GeometryUtils.nonEmpty(selectRange)) {
            selectRangeOpt = Some(selectRange)
          }
        } else {
          selectRangeOpt = Some(envelopeGeom)
        }
      }
      if (selectRangeOpt.isDefined) {
        RichUserData(sft.getGeometryDescriptor.getUserData).setBBox(selectRangeOpt.get.getEnvelopeInternal)
      }

      // The dimension is stored shifted left by two bits, so a 2-dimensional column is recorded as
      // 8; a column without a dimension hint records none.
      if (dimension != null) RichSimpleFeatureType(sft).setGeometryDimension(dimension << 2)
      geometryName = sft.getGeometryDescriptor.getLocalName
      dataType = DataManager.DataType.VECTOR
    } else {
      dataType = DataManager.DataType.NORMAL
    }
    //清除无关用户数据数据
    sft.getUserData.clear()

    //包裹多个sft为AtlasVectorSchema
    atlasVectorSchema.setOriginDataName(storageName)
    atlasVectorSchema.setSimpleFeatureTypes(Seq(sft))
    atlasVectorSchema.setSimpleFeatureType(sft)

    // Applies the selected columns and the selection range to the wrapped type, using the geometry
    // name found above (null for tables without geometry).
    AtlasVectorSchemaUtils.combineMultiSft(
      atlasVectorSchema,
      selectColumnsOpt,
      None,
      selectRangeOpt,
      geometryName)

    // Tables without a geometry descriptor are tagged NORMAL, all others VECTOR.
    atlasVectorSchema.getUserData.put(DataManager.DATA_TYPE, dataType)
    AtlasVectorSchemaUtils.addIdentity(atlasVectorSchema)
    atlasVectorSchema
  }

  override def deleteSchema(storageName: AtlasDataName): Boolean = {
    GeoToolsJdbcProxyUtils.deleteSchema(jdbcDataStore, storageName.localName)
  }

  /**
   * Rejects an empty table name with the same message as getSchema before asking the store.
   */
  override def existSchema(storageName: AtlasDataName): Boolean = {
    if (StringUtils.isEmpty(storageName.localName)) {
      val msg = s"必须设置读取表的名称!"
      throw ParamException(msg)
    }

    GeoToolsJdbcProxyUtils.existSchema(jdbcDataStore, storageName.localName, true)
  }

  /**
   * Strips per-attribute user data written by GeoTools JDBC (keys prefixed "org.geotools.jdbc" or
   * equal to "nativeSRID") and any key that is not a String.
   */
  def deleteRawKey(innerSft: SimpleFeatureType): Unit = {
    val limit = innerSft.getAttributeCount
    var index = 0
    while (index < limit) {
      val userdata = innerSft.getAttributeDescriptors.get(index).getUserData
      val deleteKeys = userdata.keySet().asScala.filter {
        case str: String =>
          StringUtils.startsWith(str, "org.geotools.jdbc") || StringUtils.equals(str, "nativeSRID")
        case _ => true
      }.toSeq

      if (CollectionUtils.nonEmpty(deleteKeys)) {
        for (i <- deleteKeys.indices) {
          userdata.remove(deleteKeys(i))
        }
      }
      index += 1
    }
  }

  /**
   * Always throws; listing data set names is not supported by this storage.
   */
  override def getAllDataSetNames(storageNameSpace: String): Array[String] = {
    val msg = s"没有实现当前方法"
    throw NotImplementedException(msg)
  }

  /**
   * Always throws NotImplementedException for every index type.
   */
  override def update[Q, R](storageName: AtlasDataName, atlasIndex: com.garralin.atlas.index.common.AtlasIndex[Q, R]): Unit = {
    val msg = s"没有实现当前方法"
    throw NotImplementedException(msg)
  }

  override def getAtlasDataSetReadDao(schema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao = {
    // storageParams sits on the right of ++, so connection settings override same-named keys from
    // the caller.
    new JdbcDMRDao(schema, params ++ storageParams)
  }

  override def getAtlasDataSetWriteDao(storageName: AtlasDataName, atlasSchema: AtlasSchema, createSchema: AtlasSchema): AtlasDataModelWDao = {
    new JdbcDMWDao(
      storageName,
      atlasSchema,
      createSchema,
      storageParams
    )
  }

  /**
   * Closes a Hikari pool if it is still open, then disposes the store; other data source types are
   * left to dispose().
   */
  override def close(): Unit = {

    val jdbcDataSource = this.jdbcDataStore.getDataSource
    jdbcDataSource match {
      case source: HikariDataSource =>
        if (!source.isClosed) source.close()
      case _ =>
    }

    jdbcDataStore.dispose()
  }

  override def _canProcess(params: Map[String, String]): Boolean = {
    // Each call replaces the factory, but parameters are stored only when a factory was found, so
    // a failed probe keeps the earlier storageParams.
    this.jdbcDataStoreFactory = ScalaGeoToolsJdbcDelegate.getDataStoreFactorySpi(params)
    if (this.jdbcDataStoreFactory != null) {
      storageParams = params.map(a => a._1 -> a._2)
      true
    } else {
      false
    }
  }

  override def getDataStoreFormat: String = JdbcAtlasDataStore.JDBC_STORAGE_FORMAT

  /**
   * Tells DAO factories to resolve this storage by the JDBC format key.
   */
  override def getDaoFactoryParams: Map[String, String] = Map(AtlasDataStore.DATA_STORE_FORMAT -> JdbcAtlasDataStore.JDBC_STORAGE_FORMAT)

  override def getStorageParams: Map[String, String] = storageParams
}

object JdbcStorageInfo extends Serializable {
  /**
   * Keys read from system properties or call parameters by JdbcStorageInfo, DAOs and callers.
   */
  val ATLAS_IS_QUERY_ENVELOPE = "atlas.data.vector.jdbc.storage.is.query.envelope"
  val ATLAS_CREATE_SPATIAL_INDEX = "atlas.data.vector.jdbc.storage.create.spatial.index"
  val ATLAS_PK_COLUMN = "atlas.data.vector.jdbc.storage.pk.column"
  val ATLAS_PK_NAME = "atlas.data.vector.jdbc.storage.pk.name"
  val ATLAS_DEFAULT_GEOMETRY = "atlas.data.vector.jdbc.storage.default.geometry"
  val ATLAS_PARTITION_COLUMN = "atlas.data.vector.jdbc.storage.partition.column"
  val ATLAS_TABLE_NAMES = "atlas.data.vector.jdbc.storage.table.names"
  val ATLAS_RAW_SCHEMA = "atlas.data.vector.jdbc.raw.schema"

  /**
   * Keys that carry a GeoTools AttributeRange through a string parameter map.
   */
  object IndexOpt {
    val INDEX_NAME = "atlas.data.vector.jdbc.storage.index.name"
    val INDEX_MIN = "atlas.data.vector.jdbc.storage.index.min"
    val INDEX_MAX = "atlas.data.vector.jdbc.storage.index.max"
  }

  implicit class RichQueryParams(params: Map[String, String]) {
    /**
     * Bounds are stored with toString and read back by getIndexRange with toLong, so they must be
     * integral: min 100, max 200 becomes "100" and "200", then 100L and 200L.
     */
    def addIndexRange(attributeRange: org.geotools.jdbc.AttributeRange): Map[String, String] = {
      params ++ Map(
        IndexOpt.INDEX_NAME -> attributeRange.getAttributeName,
        IndexOpt.INDEX_MIN -> attributeRange.getMin.toString,
        IndexOpt.INDEX_MAX -> attributeRange.getMax.toString
      )
    }

    def getIndexRange: org.geotools.jdbc.AttributeRange = {
      // A missing key throws NoSuchElementException and non-numeric bounds throw
      // NumberFormatException.
      val indexName = params(IndexOpt.INDEX_NAME)
      val min = params(IndexOpt.INDEX_MIN).toLong
      val max = params(IndexOpt.INDEX_MAX).toLong
      new org.geotools.jdbc.AttributeRange(indexName, min, max)
    }
  }

  /**
   * Reads the optional primary-key column and name that createSchema forwards to JdbcHelper.
   */
  implicit class RichCreateSchemaParam(params: Map[String, String]) {
    def getPkColumn: Option[String] = {
      params.get(ATLAS_PK_COLUMN)
    }

    def getPkName: Option[String] = {
      params.get(ATLAS_PK_NAME)
    }
  }

}
