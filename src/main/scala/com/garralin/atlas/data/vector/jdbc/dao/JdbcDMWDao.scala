/*
 * Writes a stream of SimpleFeatures into database tables through a GeoTools JDBCDataStore, either
 * all into one table or routed by attribute value into one table per distinct value combination.
 * partition runs first: it asks the dataset to split itself, creates one table per partition key
 * in attribute mode, and stamps each partition's parameters with the store URL as DATA_TASK_ID.
 * write, reached through writeAppend and writeCreate, registers a pooled data source under that
 * id, converts each feature to the output schema, copies it into an append writer and accumulates
 * count, envelope, dimension and geometry type. Both methods must build table names the same way,
 * or write looks for tables partition never created. afterWrite then clears the dataset's
 * temporary data.
 */
package com.garralin.atlas.data.vector.jdbc.dao

import com.garralin.atlas.common.error.{NotFoundException, NotImplementedException, NotSupportException}
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.data.{AtlasDataModelDao, AtlasDataModelWDao, AtlasDataName}
import com.garralin.atlas.data.common.dataset.{AtlasDataSet, AtlasResultMetadata}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.jdbc.common.{ScalaGeoToolsJdbcDelegate, ScalaGeoToolsJdbcParams}
import com.garralin.atlas.data.vector.common.feature.sf.{SimpleFeatureBuilderUtils, Transform}
import com.garralin.atlas.data.vector.jdbc.storage.common.JdbcStorageInfo
import com.garralin.atlas.data.vector.jdbc.storage.common.JdbcStorageInfo.RichCreateSchemaParam
import com.garralin.atlas.dataset.vector.common.{AtlasVectorDataSet, AtlasVectorSchema}
import com.garralin.atlas.dataset.vector.common.AtlasVectorDataSet.RichAtlasVectorDataSetParams
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorResultMetadata
import com.garralin.atlas.index.common.AtlasIndex
import com.garralin.data.vector.jdbc.common.{FeatureWriterDelegate, JdbcHelper, JdbcPoolManager}
import org.apache.commons.lang3.StringUtils
import org.geotools.data.store.ContentDataStoreUtils
import org.geotools.data.Transaction
import org.geotools.jdbc.{JDBCDataStore, JDBCDataStoreFactory, ScalaGeoToolsJdbcProxyUtils}
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization
import org.locationtech.jts.geom.Envelope
import org.opengis.feature.simple.SimpleFeature

import scala.collection.JavaConverters._

/**
 * 数据存储DAO
 * 支持属性分区
 *
 * @param storageDataName 带处理输入数据集
 * @param storageSchema   带处理数据结构
 * @param createSchema    输出数据结构
 * @param storageParams   数据存储参数
 */
class JdbcDMWDao(override var storageDataName: AtlasDataName,
                 override var storageSchema: AtlasSchema,
                 override var createSchema: AtlasSchema,
                 storageParams: Map[String, String]) extends AtlasDataModelWDao with LazyLogging {
  /**
   * Both schemas are cast to vector schemas when the object is built, so a non-vector schema fails
   * here with a ClassCastException.
   */
  val storageVectorSchema = storageSchema.asInstanceOf[AtlasVectorSchema]
  val createVectorSchema = createSchema.asInstanceOf[AtlasVectorSchema]

  // 单连接参数
  val singleConnectParams = storageParams.filterKeys(storageKey => !ScalaGeoToolsJdbcParams.SINGLE_MODIFY_PARAMS.contains(storageKey)) ++ ScalaGeoToolsJdbcParams.SINGLE_PARAM_MAP

  /**
   * 追加写数据，不会改变原有数据信息，并且会重新统计所有信息
   *
   * @param data 输入数据
   * @param params 参数集合
   * @return
   */
  override def writeAppend[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata = {
    // Same path as writeCreate: appending and creating do not differ here, because table creation
    // and override happen in partition.
    write(data, params)
  }

  /**
   * 空间索引相关信息
   */
  override def updateIndex[Q, R](atlasIndex: AtlasIndex[Q, R]): Unit = {
    // Always throws, so callers cannot update a spatial index through this DAO.
    throw NotImplementedException("未实现当前方法")
  }

  /**
   * 在数据支持的情况下，尽量追加写数据；当数据不支持追加时，进行全量数据写；
   * 该方法认为全量数据都已准备好，可以选择删除原有表，创建新表，写入数据
   * 【注意】部分dao没有实现该方法时，会认为此writeCreate等同于writeAppend
   *
   * @param data 输入数据
   * @param params 参数集合
   * @return
   */
  override def writeCreate[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata = {
    // Any drop and recreate of tables is decided in partition through isOverride; this only
    // appends rows.
    write(data, params)
  }

  /**
   * 数据写入
   */
  def write[T](data: Iterator[T], partitionParam: Map[String, String]): AtlasResultMetadata = {
    // An empty iterator returns the initial metadata before any data source or store is opened, so
    // nothing has to be released.
    if(!data.hasNext)
      return AtlasVectorResultMetadata.getInitMetadata
    val partitionMode = partitionParam.getPartitionMode
    // partition puts the store URL into DATA_TASK_ID, so every partition writing to one database
    // uses the key "OUTPUT:<url>"; without the key it falls back to "OUTPUT:1".
    val datasourceId = "OUTPUT:" + partitionParam.getOrElse(AtlasDataModelDao.DATA_TASK_ID, "1")
    // A partition id is required: Option.get throws NoSuchElementException when the parameters
    // carry none.
    val partitionId = partitionParam.getPartitionId.get
    // 通过JdbcPoolManager获取数据源
    val dataSource = JdbcPoolManager.getDataSource(datasourceId, ScalaGeoToolsJdbcDelegate.getJdbcDataSource(storageParams))
    val ingestDataParams = ScalaGeoToolsJdbcParams.addDataSource(storageParams, dataSource)
    // The store is built on parameters that carry the pooled data source; the outer finally
    // disposes the store and removes that pool entry however the write ends.
    val (ds: JDBCDataStore, dsf: JDBCDataStoreFactory) = ScalaGeoToolsJdbcDelegate.getGeoToolsDataStore[JDBCDataStore](ingestDataParams, null)
    try {
      val transform = Transform.getTransform(storageVectorSchema, createVectorSchema)
      // Positions of byte-array attributes in the output schema; for example, if only attribute 3
      // is bound to byte[], this is Array(3), and a null value there is written as an empty array.
      val bytesIndex = (0 until createVectorSchema.getAttributeCount).filter(i => {
        classOf[Array[Byte]].isAssignableFrom(createVectorSchema.getType(i).getBinding)
      }).toArray
      val simpleFeatureBuilder = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(createVectorSchema)

      // Oracle 方言下字段名自动转为大写
      val autoUpper = Class.forName("org.geotools.data.oracle.OracleDialect").isAssignableFrom(ds.dialect.getClass)
      // 允许手动设置小写生成的表名和字段名
      val autoLower = partitionParam.get(JdbcDMWDao.JDBC_AUTO_LOWER).exists(x => x.toBoolean)
      // Upper case wins over lower: on Oracle "name" becomes "NAME" even with auto-lower set;
      // elsewhere, with auto-lower true, "Name" becomes "name"; null or empty names pass through
      // unchanged.
      val formatField = (s: String) => {
        if (StringUtils.isNotEmpty(s)) {
          if (autoUpper) s.toUpperCase else if(autoLower) s.toLowerCase() else s
        } else {
          s
        }
      }
      // Geometry statistics are gathered only when the output schema has a geometry, so dimension
      // stays -1 and the envelope stays null otherwise.
      val hasShape = createVectorSchema.getGeometryDescriptor != null

      // partition throws for any other mode, so only attribute mode or no mode reaches this point.
      partitionMode match {
        case Some(AtlasVectorDataSet.PARTITION_MODE_ATTRIBUTE) =>{
          // 命名规则
          val nameRule = partitionParam.getOrElse(AtlasDataModelWDao.STORAGE_NAME_RULE, AtlasDataModelWDao.STORAGE_NAME_RULE_PLACEHOLDERS)
          val namePlaceholderIndex = nameRule.indexOf(AtlasDataModelWDao.STORAGE_NAME_RULE_PLACEHOLDERS)
          if (namePlaceholderIndex == -1) {
            // 说明命名中没有扩展属性字段
            throw NotFoundException(s"不能找到命名规则中的占位符:${AtlasDataModelWDao.STORAGE_NAME_RULE_PLACEHOLDERS}")
          }
          val namePrefix = nameRule.substring(0, namePlaceholderIndex)
          val nameSuffix = nameRule.substring(namePlaceholderIndex+1)
          val nameDelimiter = partitionParam.getOrElse(AtlasDataModelWDao.STORAGE_NAME_DELIMITER, "_")

          val makeName = (candidateName: String) => namePrefix + candidateName + nameSuffix

          // 分区字段值为空时使用的名称
          val unidentified = partitionParam.getOrElse(
            AtlasVectorDataSet.DATASET_PARTITION_FIELD_UNIDENTIFIED,
            AtlasVectorDataSet.PARTITION_MODE_ATTRIBUTE_UNIDENTIFIED)
          val attributeString = getPartitionFieldParam(partitionParam)
          val attributeNames = attributeString.split(",")
          // Partition fields come as a comma-separated list and are looked up by name in the
          // storage schema; any name not found makes the NotFoundException list it.
          val attributeIndexes = attributeNames.map(storageVectorSchema.indexOf)
          // 校验分区字段是否都存在于数据集中
          if (attributeIndexes.contains(-1)) {
            throw NotFoundException(s"数据集中不包含设置字段:${attributeIndexes.zip(attributeNames)
              .filter(_._1 == -1)
              .map(_._2).mkString(",")}")
          }

          // Holds the current table name and its writer; only one writer is open at a time, so
          // input grouped by key opens one writer per key, while keys a, a, b, a open three
          // writers.
          var currentWriter: (String, FeatureWriterDelegate) = null
          try {
            // 封装为writer，编辑完一条数据以后自动写入到库中
            var n = 0
            val envelope = new Envelope()
            var dimension = -1
            var geoType = 0.toByte
            while (data.hasNext) {
              val sf = data.next().asInstanceOf[SimpleFeature]
              // For fields "p,c" with values ("A", null) and delimiter "_", the key is
              // makeName("A_" + unidentified), the same text partition builds from its serialized
              // key values.
              val writerKey = makeName(attributeIndexes
                .map(sf.getAttribute)
                .map(v => if (v == null) unidentified else v.toString)
                .mkString(nameDelimiter))
              // StringUtils.equals tolerates null, and the previous writer is closed before a new
              // one is opened so that only one stays open at a time.
              val isChangeWriter = currentWriter != null && !StringUtils.equals(currentWriter._1, writerKey)
              if (isChangeWriter) {
                currentWriter._2.close()
              }
              if (currentWriter == null || isChangeWriter) {
                // With AUTO_COMMIT each written feature is committed by the store, so no explicit
                // commit follows.
                val transaction = Transaction.AUTO_COMMIT
                val featureWriter = ContentDataStoreUtils.getFeatureWriterAppend(ds, writerKey, transaction)
                currentWriter = (writerKey, new FeatureWriterDelegate(featureWriter, transaction))
              }
              // The append writer hands out a blank feature, which is filled by attribute name and
              // stored by write().
              val prepareSf = currentWriter._2.next()
              // Values are converted to the output schema and the source feature id is kept.
              val targetSf = SimpleFeatureBuilderUtils.createSimpleFeature(simpleFeatureBuilder, transform.eval(sf.getAttributes.asScala), sf.getID)
              val targetProperties = targetSf.getProperties.asScala.toSeq

              // Values are taken by position but set by formatted name, so the table's columns
              // must match the formatted output attribute names.
              for (propertyIndex <- targetProperties.indices) {
                // 按照索引去取属性值，索引相同的属性值会相同
                val targetProperty = targetProperties(propertyIndex)
                if (targetProperty != null) {
                  var value = targetProperty.getValue
                  // A null value in a byte-array column is replaced by an empty byte array.
                  if (bytesIndex != null && bytesIndex.nonEmpty && bytesIndex.contains(propertyIndex) && targetProperty.getValue == null) {
                    value = Array[Byte]()
                  }
                  prepareSf.setAttribute(formatField(targetProperty.getName.getLocalPart), value)
                }
              }
              //更新数据
              currentWriter._2.write()

              n += 1
              // Statistics come from the source feature's default geometry; a feature without one
              // is written but not counted in them.
              if (hasShape && sf.getDefaultGeometry != null) {
                envelope.expandToInclude(sf.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry].getEnvelopeInternal)
                // Geometry classes are merged across features starting from 0, and dimension keeps
                // the maximum starting from -1.
                geoType = AtlasVectorResultMetadata.mergeGeometryClass(AtlasVectorResultMetadata.getGeoType(sf.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry]), geoType)
                dimension = Math.max(dimension, sf.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry].getDimension)
              }
            }
            AtlasVectorResultMetadata(true, envelope, n, dimension, geoType)
          } finally {
            // Cleanup order: close the writer here; the outer finally detaches the data source from
            // the store, disposes the store and removes the pool entry.
            if (currentWriter != null) {
              currentWriter._2.close()
            }
          }
        }
        case None =>{
          // 写入到单个表
          val transaction = Transaction.AUTO_COMMIT
          // Without partitioning, every feature goes in append mode to the table named by the
          // dataset's local name.
          val featureWriter = ContentDataStoreUtils.getFeatureWriterAppend(ds, storageDataName.localName, transaction)
          val featureWriterDelegate = new FeatureWriterDelegate(featureWriter, transaction)
          try {
            // 初始化完成度信息
            var n = 0
            val envelope = new Envelope()
            var dimension = -1
            var geoType = 0.toByte
            while(data.hasNext){
              val sf = data.next().asInstanceOf[SimpleFeature]
              val prepareSf = featureWriterDelegate.next()
              val targetSf = SimpleFeatureBuilderUtils.createSimpleFeature(simpleFeatureBuilder, transform.eval(sf.getAttributes.asScala), sf.getID)
              val targetProperties = targetSf.getProperties.asScala.toSeq
              for(propertyIndex <- targetProperties.indices){
                // 按照索引去取属性值，索引相同的属性值会相同
                val targetProperty = targetProperties(propertyIndex)
                if (targetProperty != null) {
                  var value = targetProperty.getValue
                  if(bytesIndex != null && bytesIndex.nonEmpty && bytesIndex.contains(propertyIndex) && targetProperty.getValue == null) {
                    value = Array[Byte]()
                  }
                  prepareSf.setAttribute(formatField(targetProperty.getName.getLocalPart), value)
                }
              }
              //更新数据
              featureWriterDelegate.write()

              n += 1
              if (hasShape && sf.getDefaultGeometry != null) {
                envelope.expandToInclude(sf.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry].getEnvelopeInternal)
                geoType = AtlasVectorResultMetadata.mergeGeometryClass(AtlasVectorResultMetadata.getGeoType(sf.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry]), geoType)
                dimension = Math.max(dimension, sf.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry].getDimension)
              }
            }
            AtlasVectorResultMetadata(true, envelope, n, dimension, geoType)
          }finally {
            featureWriterDelegate.close()
          }
        }
      }
    } finally {
      // Runs even when writing fails, so a failed write leaves no open store and no entry under this
      // datasourceId.
      ScalaGeoToolsJdbcProxyUtils.setNullDataSource(ds)
      ds.dispose()
      JdbcPoolManager.removeDataSource(datasourceId)
    }
  }

  /**
   * 数据集分区
   * 继承已有属性字段
   *
   * @return 分区参数集合
   */
  override def partition[Q, R, T](dataSet: AtlasDataSet[Q, R, T], partitionParam: Map[String, String]): Seq[Map[String, String]] = {
    val partitionMode = partitionParam.getPartitionMode
    partitionMode match {
      case Some(AtlasVectorDataSet.PARTITION_MODE_ATTRIBUTE) =>
        // 命名规则
        val nameRule = partitionParam.getOrElse(AtlasDataModelWDao.STORAGE_NAME_RULE, AtlasDataModelWDao.STORAGE_NAME_RULE_PLACEHOLDERS)
        val namePlaceholderIndex = nameRule.indexOf(AtlasDataModelWDao.STORAGE_NAME_RULE_PLACEHOLDERS)
        if (namePlaceholderIndex == -1) {
          // 说明命名中没有扩展属性字段
          throw NotFoundException(s"不能找到命名规则中的占位符:${AtlasDataModelWDao.STORAGE_NAME_RULE_PLACEHOLDERS}")
        }
        val namePrefix = nameRule.substring(0, namePlaceholderIndex)
        val nameSuffix = nameRule.substring(namePlaceholderIndex + 1)
        val nameDelimiter = partitionParam.getOrElse(AtlasDataModelWDao.STORAGE_NAME_DELIMITER, "_")
        val makeName = (candidateName: String) => namePrefix + candidateName + nameSuffix

        /**
         * 属性分区，非属性字段不影响
         * 当时用属性划分文件时，属性划分字段应该做好
         * 1.描述
         * 2.索引
         */
        val unidentified = partitionParam.getOrElse(
          AtlasVectorDataSet.DATASET_PARTITION_FIELD_UNIDENTIFIED,
          AtlasVectorDataSet.PARTITION_MODE_ATTRIBUTE_UNIDENTIFIED)
        // The dataset returns one parameter map per distinct key, whose DATASET_PARTITION_KEY is a
        // JSON array of field values.
        val partitionParams = dataSet.partition(partitionParam, -1)

        // Defaults: not appending, so existing tables are overridden; forced writing; and a
        // spatial index unless the parameter is present and false.
        val isAppend = partitionParam.getOrElse(AtlasStorageInfo.STORAGE_IS_APPEND, "false").toBoolean
        val writeForce = partitionParam.getOrElse(AtlasStorageInfo.STORAGE_WRITE_FORCE, "true").toBoolean
        val isCreateSpatialIndex = partitionParam.get(JdbcStorageInfo.ATLAS_CREATE_SPATIAL_INDEX).forall(param => param.toBoolean)
        val isOverride = !isAppend
        val pkColumn = partitionParam.getPkColumn
        val pkName = partitionParam.getPkName

        val (ds, dsf) = ScalaGeoToolsJdbcDelegate.getGeoToolsDataStore[JDBCDataStore](singleConnectParams, null)
        val url = ScalaGeoToolsJdbcDelegate.getDataStoreUrl(ds, dsf, singleConnectParams)
        try {
          // 按分区建表，同时创建索引
          partitionParams.indices.foreach(i => {
            val partitionKey = partitionParams(i)(AtlasVectorDataSet.DATASET_PARTITION_KEY)
            implicit val formats = DefaultFormats
            // A key such as ["A", null] becomes the table name makeName("A_" + unidentified) with
            // the default delimiter.
            val kvList = Serialization.read[Array[AnyRef]](partitionKey)
            val tableName = makeName(kvList.map(obj => if (obj == null) unidentified else obj.toString).mkString(nameDelimiter))
            // Each table is created from the output schema, whose attribute names write sets, with
            // override, force, spatial index and primary key settings applied.
            JdbcHelper.createSchema(ds, new AtlasDataName(null, tableName),
              createVectorSchema, isOverride, writeForce, isCreateSpatialIndex, pkColumn, pkName)
          })

          (0 until dataSet.getPartitionNum).map(key =>
            Map(AtlasVectorDataSet.DATASET_PARTITION_ID -> key.toString)
              ++ partitionParam
              ++ Map(AtlasDataModelDao.DATA_TASK_ID -> url))
        } finally {
          ds.dispose()
        }
      case Some(mode) =>
        // Any mode other than attribute partitioning is rejected.
        throw NotSupportException(s"不支持的分区方式:$mode")
      case None =>
        val (ds, dsf) = ScalaGeoToolsJdbcDelegate.getGeoToolsDataStore[JDBCDataStore](singleConnectParams, null)
        try {
          val url = ScalaGeoToolsJdbcDelegate.getDataStoreUrl(ds, dsf, singleConnectParams)
          // 计算用户划分信息
          val resultParams = dataSet.partition(Map(), -1)
          resultParams.map(params => partitionParam ++ params ++ Map(AtlasDataModelDao.DATA_TASK_ID -> url))
        } finally {
          ds.dispose()
        }
    }
  }

  /**
   * 获取按照字段划分的参数
   */
  private def getPartitionFieldParam(params: Map[String, String]): String = {
    // Returns the partition field list and throws NotFoundException when it is absent or empty.
    val partitionParams = params.getPartitionFieldParam
    if (partitionParams.nonEmpty) {
      val partitionParam = partitionParams.get
      if(StringUtils.isNotEmpty(partitionParam)) {
        return partitionParam
      }
    }
    throw NotFoundException(s"不能发现按照字段数据划分参数:${AtlasVectorDataSet.DATASET_PARTITION_FIELD_PARAM}")
  }

  /**
   * 数据集写出后清理临时数据
   */
  override def afterWrite[Q, R, T](dataSet: AtlasDataSet[Q, R, T], arm: AtlasResultMetadata): Unit = {
    // A null dataset is skipped; otherwise its temporary data is cleared once writing is done.
    if (dataSet != null) {
      dataSet.clearTempData()
    }
  }
}

object JdbcDMWDao {
  val JDBC_WRITE_PROCESS = "atlas.data.vector.jdbc.write.process"
  val JDBC_AUTO_UPPER = "atlas.data.vector.jdbc.auto.upper" // 自动大写
  /**
   * Parameter key read by write; when "true", table and field names are lower-cased except under
   * the Oracle dialect, where upper-casing takes precedence.
   */
  val JDBC_AUTO_LOWER = "atlas.data.vector.jdbc.auto.lower" // 自动小写
}
