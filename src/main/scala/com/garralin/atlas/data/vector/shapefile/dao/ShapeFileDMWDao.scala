/*
 * Writes a vector dataset to file storage as a shapefile set of cpg, prj, shp, shx and dbf files
 * sharing one base path. partition runs first: it splits the dataset and adds a name prefix,
 * suffix, joined attribute name and cache flag to each partition's parameter map. writeCreate
 * reads those same keys and asks getWritePath for the base path, which depends on the partition
 * mode, namespace and local name. It then drains a ShapeFileWriteIterator into buffered outputs
 * and returns the count, envelope, dimension and merged geometry type. Append writes and index
 * updates are always rejected.
 */
package com.garralin.atlas.data.vector.shapefile.dao

import java.nio.charset.StandardCharsets

import com.garralin.atlas.common.error.{ExistException, NotFoundException, NotMatchException, NotSupportException}
import com.garralin.atlas.common.io.StandardOutput
import com.garralin.atlas.common.io.cache.CacheOutput
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.common.`with`.WithCloses
import com.garralin.atlas.data.common.data.AtlasDataModelWDao
import com.garralin.atlas.data.common.dataset.{AtlasDataSet, AtlasResultMetadata}
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import com.garralin.atlas.data.vector.shapefile.common.{ShapeFileHandle, ShapeFileWriteIterator}
import com.garralin.atlas.data.vector.shapefile.storage.common.ShapeFileStorageInfo
import com.garralin.atlas.dataset.vector.common.{AtlasVectorDataSet, AtlasVectorSchema}
import com.garralin.atlas.dataset.vector.common.AtlasVectorDataSet.RichAtlasVectorDataSetParams
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorResultMetadata
import com.garralin.atlas.index.common.AtlasIndex
import org.apache.commons.lang3.StringUtils
import org.json4s.{DefaultFormats, Formats}
import org.json4s.jackson.Serialization
import org.locationtech.jts.geom.Envelope
import org.opengis.feature.simple.SimpleFeature

/**
 * F is used only to type the required FileSystemStorageInfo self type.
 */
abstract class ShapeFileDMWDao[F](storageParams: Map[String, String]) extends AtlasDataModelWDao
  with LazyLogging  {
  // Every concrete subclass must also be a FileSystemStorageInfo[F]. The path and output helpers
  // such as _getStandardOutput, _mergePath and _makeDir are not defined in this class.
  this: FileSystemStorageInfo[F] =>
  import ShapeFileDMWDao._

  /**
   * Both casts run at construction, so a schema that is not an AtlasVectorSchema fails when the
   * object is built.
   */
  private val storageVectorSchema = storageSchema.asInstanceOf[AtlasVectorSchema]
  private val createVectorSchema = createSchema.asInstanceOf[AtlasVectorSchema]
  val storagePath: String = _getStoragePath(storageParams)
  /**
   * StringUtils.isNotEmpty treats null and "" alike, so either counts as no namespace in
   * verificationPath and getWritePath.
   */
  val hasNameSpace: Boolean = StringUtils.isNotEmpty(storageDataName.nameSpace)
  val hasLocalName: Boolean = StringUtils.isNotEmpty(storageDataName.localName)

  /**
   * Always throws. Only writeCreate can produce output.
   */
  override def writeAppend[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata = {
    throw NotSupportException("不支持追加写入!")
  }

  /**
   * Always throws.
   */
  override def updateIndex[Q, R](atlasIndex: AtlasIndex[Q, R]): Unit = {
    throw NotSupportException(s"不支持更新索引")
  }

  /**
    * 新建并写入要素类
    * @param data 要素类
    * @param params 数据集写入参数
    */
  override def writeCreate[T](data: Iterator[T],
                              params: Map[String, String]): AtlasResultMetadata = {
    // Empty input returns the initial metadata before any path is resolved or file opened, so no
    // shapefile is created.
    if(!data.hasNext) {
      return AtlasVectorResultMetadata.getInitMetadata
    }
    // Map.apply throws if a key is absent. partition always adds the prefix and suffix keys.
    val namePrefix = params(AtlasDataModelWDao.STORAGE_NAME_PREFIX)
    val nameSuffix = params(AtlasDataModelWDao.STORAGE_NAME_SUFFIX)
    // A missing flag means true. A present value is parsed by toBoolean, which accepts only true
    // or false in any case and throws otherwise.
    val isCached = params.get(IS_CACHED).forall(v => v.toBoolean)
    val partitionMode = params.getPartitionMode

    // With prefix "p_" and suffix "_s", candidate "A" becomes "p_A_s".
    val makeName = (candidateName: String) => s"${namePrefix}${candidateName}${nameSuffix}"

    //1. 生成shp路径, 创建输出流
    val resultPath = partitionMode match {
      case Some(AtlasVectorDataSet.PARTITION_MODE_ATTRIBUTE) =>
        // A suffix of -1 never adds a numeric tail, because getWritePath appends one only when the
        // suffix is above 0.
        getWritePath(partitionMode, makeName, params(AtlasDataModelWDao.STORAGE_ATTRIBUTE_JOIN), -1)
      case Some(AtlasVectorDataSet.PARTITION_MODE_NUMBER) =>
        // The partition id becomes the file suffix: id 3 gives "_3", and id 0 gives none.
        val partitionId = params(AtlasVectorDataSet.DATASET_PARTITION_ID).toInt
        getWritePath(partitionMode, makeName, "", partitionId)
      case Some(AtlasVectorDataSet.PARTITION_MODE_ATTRIBUTE_NUMBER) =>
        val attributeJoin = params(AtlasDataModelWDao.STORAGE_ATTRIBUTE_JOIN)
        // In this mode the partition key index, not the partition id, supplies the numeric tail.
        val partitionKeyIndex = params(AtlasVectorDataSet.DATASET_PARTITION_KEY_INDEX).toInt
        getWritePath(partitionMode, makeName, attributeJoin, partitionKeyIndex)
      // Any other mode string is rejected before a path is computed.
      case Some(mode) =>
        throw NotSupportException(s"不支持当前类型:${mode}")
      case None => getWritePath(partitionMode, makeName, "", -1)
    }
    // resultPath carries no extension, so each component file is the base path plus its own
    // extension.
    val cpgOutput = _getStandardOutput(resultPath + s".${ShapeFileStorageInfo.CPG}", storageParams)
    val prjOutput = _getStandardOutput(resultPath + s".${ShapeFileStorageInfo.PRJ}", storageParams)

    // 16 MiB, that is 16,777,216 bytes, of buffer for each of the three large component streams.
    val cache = 1024 * 1024 * 16
    val shpOutput = _getStandardOutput(resultPath + s".${ShapeFileStorageInfo.SHP}", storageParams)
    val shxOutput = _getStandardOutput(resultPath + s".${ShapeFileStorageInfo.SHX}", storageParams)
    val dbfOutput = _getStandardOutput(resultPath + s".${ShapeFileStorageInfo.DBF}", storageParams)

    // The cache wrappers hold the data in memory, so nothing is guaranteed to reach the underlying
    // output until they are closed below; with the cache flag false the outputs are written directly.
    val shpCacheOutput = if (isCached) new CacheOutput(shpOutput, cache) else shpOutput
    val shxCacheOutput = if (isCached) new CacheOutput(shxOutput, cache) else shxOutput
    val dbfCacheOutput = if (isCached) new CacheOutput(dbfOutput, cache) else dbfOutput

    //2. 写入cpg
    ShapeFileHandle.writeCharset(cpgOutput)
    //3. 写入prj
    ShapeFileHandle.writePrj(createVectorSchema.getSimpleFeatureType.getCRS, prjOutput)

    //开启资源自动关闭
    WithCloses(Array[StandardOutput](dbfOutput, shpOutput, shxOutput)) { _ =>
      //4. 创建shp文件写入迭代器
      val shapeFileWriteIterator = ShapeFileWriteIterator.apply(
        storageVectorSchema,
        createVectorSchema,
        data.asInstanceOf[Iterator[SimpleFeature]],
        dbfCacheOutput,
        shpCacheOutput,
        shxCacheOutput,
        StandardCharsets.UTF_8)

      //5. 写入shp文件
      var n = 0
      // A JTS Envelope built with no arguments starts null and grows with each feature's bounds.
      val envelope = new Envelope()
      // Starts at -1 so a written feature of any dimension replaces it. With points and polygons
      // mixed, the result is 2.
      var dimension = -1
      // Starts at zero, and each feature's geometry class is folded in through mergeGeometryClass.
      var geoType: Byte = 0x00
      // Each next() call hands one feature to the writer, so the loop both writes the files and
      // gathers the statistics.
      while (shapeFileWriteIterator.hasNext) {
        val sf = shapeFileWriteIterator.next()
        n = n + 1
        // A feature without geometry is written as a null shape and left out of the statistics.
        if (sf.getDefaultGeometry != null) {
          envelope.expandToInclude(sf.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry].getEnvelopeInternal)
          geoType = AtlasVectorResultMetadata.mergeGeometryClass(AtlasVectorResultMetadata.getGeoType(sf.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry]), geoType)
          dimension = Math.max(dimension, sf.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry].getDimension)
        }
      }
      //必须关闭以便刷出缓存
      dbfCacheOutput.close()
      // The caches are closed inside the block so their buffers are flushed before the underlying
      // outputs are released.
      shpCacheOutput.close()
      shxCacheOutput.close()

      // canMerge is always true here.
      AtlasVectorResultMetadata(
        canMerge = true,
        envelope,
        n,
        dimension,
        geoType)
    }
  }

  /**
   * Must run before writeCreate, because it adds the prefix, suffix and attribute-name keys that
   * writeCreate reads.
   */
  override def partition[Q,R,T](dataSet: AtlasDataSet[Q, R, T],
                               partitionParam: Map[String, String]): Seq[Map[String, String]] = {
    try {
      // With no rule given, the rule is the placeholder alone, so the prefix and suffix are both
      // empty.
      val nameRule = partitionParam.getOrElse(AtlasDataModelWDao.STORAGE_NAME_RULE, AtlasDataModelWDao.STORAGE_NAME_RULE_PLACEHOLDERS)
      val placeholderIndex = nameRule.indexOf(AtlasDataModelWDao.STORAGE_NAME_RULE_PLACEHOLDERS)
      if (placeholderIndex == -1) {
        throw NotFoundException(s"不能找到命名规则中的占位符:${AtlasDataModelWDao.STORAGE_NAME_RULE_PLACEHOLDERS}")
      }
      val namePrefix = nameRule.substring(0, placeholderIndex)
      // The suffix starts one character after the placeholder's start. With a one-character
      // placeholder at index 3 in an 8-character rule, the prefix is characters 0–2 and the suffix
      // is characters 4–7.
      val nameSuffix = nameRule.substring(placeholderIndex + 1)
      val nameDelimiter = partitionParam.getOrElse(AtlasDataModelWDao.STORAGE_NAME_DELIMITER, "_")
      val partitionMode = partitionParam.getPartitionMode
      // A var, because each branch below replaces the array with maps carrying extra keys.
      var resultParams = dataSet.partition(partitionParam, 1).toArray

      // Runs before any renaming, so a bad mode and name combination throws early. _close still
      // runs through the finally.
      verificationPath(partitionMode)

      partitionMode match {
        case Some(AtlasVectorDataSet.PARTITION_MODE_ATTRIBUTE)
             | Some(AtlasVectorDataSet.PARTITION_MODE_ATTRIBUTE_NUMBER) =>
          // Index-aligned with resultParams, so each partition's joined name sits at its own
          // index.
          val attributeToName = new Array[String](resultParams.length)
          val unidentified = partitionParam.getOrElse(AtlasVectorDataSet.DATASET_PARTITION_FIELD_UNIDENTIFIED,
            AtlasVectorDataSet.PARTITION_MODE_ATTRIBUTE_UNIDENTIFIED)
          resultParams.indices.foreach(paramIndex => {
            val param = resultParams(paramIndex)
            val partitionKey = param(AtlasVectorDataSet.DATASET_PARTITION_KEY)
            implicit val formats: Formats = DefaultFormats
            // The partition key is a JSON array. ["A", null, 3] with delimiter "_" and
            // unidentified value u joins to "A_u_3".
            val kvList = Serialization.read[Array[Object]](partitionKey)
            attributeToName(paramIndex) = kvList.map(obj => if (obj == null) unidentified else obj.toString).mkString(nameDelimiter)
            val newParam = scala.collection.mutable.Map(param.toSeq: _*)
            newParam.put(AtlasDataModelWDao.STORAGE_ATTRIBUTE_JOIN, attributeToName(paramIndex))
            newParam.put(AtlasDataModelWDao.STORAGE_NAME_PREFIX, namePrefix)
            newParam.put(AtlasDataModelWDao.STORAGE_NAME_SUFFIX, nameSuffix)
            resultParams(paramIndex) = newParam.toMap
          })

          // Two different keys can join to the same name. For example ["a_b","c"] and ["a","b_c"]
          // both give "a_b_c", so those partitions would share one output path and are rejected.
          if (attributeToName.distinct.length != attributeToName.length) {
            throw NotMatchException(s"使用当前设置的名称分隔符 ${nameDelimiter} 出现重复值")
          }
        // Other modes only get the prefix and suffix. Unsupported modes have already thrown in
        // verificationPath.
        case _ =>
          resultParams = resultParams.map(v => {
            val newParam = scala.collection.mutable.Map(v.toSeq: _*)
            newParam.put(AtlasDataModelWDao.STORAGE_NAME_PREFIX, namePrefix)
            newParam.put(AtlasDataModelWDao.STORAGE_NAME_SUFFIX, nameSuffix)
            newParam.toMap
          })
      }

      // The cache flag is copied into every partition's map because writeCreate reads it only from
      // its own params.
      if(partitionParam.contains(IS_CACHED)) {
        resultParams = resultParams.map(resultParam => {
          resultParam ++ Map(IS_CACHED -> partitionParam(IS_CACHED))
        })
      }

      resultParams
    }
    finally {
      // Runs whether partitioning succeeds or throws.
      _close()
    }
  }

  /**
   * Enforces the same name rules that getWritePath applies, but without creating directories. In
   * attribute mode a local name only triggers a warning because it is ignored.
   */
  private def verificationPath(partitionMode: Option[String]): Unit = {
    partitionMode match {
      case Some(AtlasVectorDataSet.PARTITION_MODE_ATTRIBUTE) =>
        if (StringUtils.isNotEmpty(storageDataName.localName)) {
          logger.warn(s"指定的本地名称无效:${storageDataName.localName}")
        }
      case Some(AtlasVectorDataSet.PARTITION_MODE_NUMBER) =>
        if (!hasLocalName) {
          throw NotFoundException("未发现输出的图层名称, 必须设置图层名称!")
        }
      case Some(AtlasVectorDataSet.PARTITION_MODE_ATTRIBUTE_NUMBER) =>
        if (hasNameSpace) {
          throw ExistException(s"当前输出模式下不允许指定命名空间:${storageDataName.nameSpace}")
        }
      case Some(mode) =>
        throw NotSupportException(s"不支持当前类型:${mode}")
      case None =>
        if (!hasLocalName) {
          throw NotFoundException("未发现输出的图层名称, 必须设置图层名称!")
        }
    }
  }

  /**
   * Returns the shapefile base path without an extension. When a namespace directory is involved,
   * it creates that directory as a side effect.
   */
  private def getWritePath(partitionMode: Option[String],
                           makeName: String => String,
                           partitionName: String,
                           storageSuffix: Int): String = {
    partitionMode match {
      case Some(AtlasVectorDataSet.PARTITION_MODE_ATTRIBUTE) =>
        if (!hasNameSpace) {
          // 如果以属性分区模式写入 & 不存在命名空间 -> 采用属性名+后缀作为shp名称
          _mergePath(storagePath, makeName(partitionName))
        } else {
          // 如果以属性分区模式写入 & 存在命名空间 -> 直接写入到命名空间对应的文件夹下
          _makeDir(_mergePath(storagePath, storageDataName.nameSpace))
          // With a namespace, the file goes under storagePath/namespace/ and is named from the
          // prefix, attribute name and suffix.
          _mergePath(storagePath, storageDataName.nameSpace, makeName(partitionName))
        }
      case Some(AtlasVectorDataSet.PARTITION_MODE_NUMBER) =>
        if (!hasLocalName) {
          throw NotFoundException("未发现输出的图层名称, 必须设置图层名称!")
        }
        // localName "roads" with suffix 2 gives "roads_2". A suffix of 0 or -1 leaves "roads".
        val realName = storageDataName.localName + (if(storageSuffix > 0) s"_${storageSuffix}" else "")
        if (!hasNameSpace) {
          // 如果以数目分区模式写入 & 不存在命名空间 -> 采用图层名称+后缀作为shp名称
          _mergePath(storagePath, realName)
        } else {
          _makeDir(_mergePath(storagePath, storageDataName.nameSpace))
          // 如果以数目分区模式写入 & 存在命名空间 -> 直接写入到命名空间对应的文件夹下
          _mergePath(storagePath, storageDataName.nameSpace, realName)
        }
      case Some(AtlasVectorDataSet.PARTITION_MODE_ATTRIBUTE_NUMBER) =>
        if (hasNameSpace) {
          throw ExistException(s"当前输出模式下不允许指定命名空间:${storageDataName.nameSpace}")
        } else {
          // 如果以属性+数目分区模式写入 & 不存在命名空间 ->  采用属性名+后缀作为命名空间
          val nameSpace = makeName(partitionName)
          // If makeName gives "p_A_s" and the suffix is 2, the directory is storagePath/p_A_s and
          // the base file is p_A_s_2 inside it.
          val baseName = nameSpace + (if(storageSuffix > 0) s"_${storageSuffix}" else "")
          val nameSpaceDir = _mergePath(storagePath, nameSpace)
          _makeDir(nameSpaceDir)
          _mergePath(nameSpaceDir, baseName)
        }
      case Some(mode) =>
        throw NotSupportException(s"不支持当前类型:${mode}")
      case None =>
        if (!hasLocalName) {
          throw NotFoundException("未发现输出的图层名称, 必须设置图层名称!")
        }
        if (!hasNameSpace) {
          // 默认情况下 -> 存储名称作为名字
          _mergePath(storagePath, storageDataName.localName)
        } else {
          // The namespace directory is created first so the component files can be opened inside
          // it.
          _makeDir(_mergePath(storagePath, storageDataName.nameSpace))
          // 存在命名空间 -> 直接写入到命名空间对应的文件夹下
          _mergePath(storagePath, storageDataName.nameSpace, storageDataName.localName)
        }
    }
  }

  /**
   * A null dataset is skipped. Otherwise its temporary data is cleared once writing ends.
   */
  override def afterWrite[Q,R,T](dataSet: AtlasDataSet[Q, R, T],
                                 arm: AtlasResultMetadata): Unit = {
    if(dataSet != null)
      dataSet.clearTempData()
  }

  /**
   * Implemented by subclasses. partition always calls it on exit.
   */
  def _close(): Unit
}

object ShapeFileDMWDao{
  /**
   * The parameter key shared by partition, which copies it, and writeCreate, which reads it.
   */
  val IS_CACHED = "atlas.jdbc.io.is.cached"
}
