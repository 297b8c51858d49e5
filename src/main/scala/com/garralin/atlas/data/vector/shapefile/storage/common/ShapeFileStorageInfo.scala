/*
 * Abstract shapefile storage over a file system: a dataset name maps to a directory (storage root
 * plus optional namespace) and a base file name whose sibling files are told apart by suffix. The
 * self-type means every underscore helper (_isExist, _listFile, _mergePath, _delete and so on)
 * comes from the FileSystemStorageInfo mixed into a concrete subclass, which must also supply
 * _connection and _getDaoFactoryParams. storageParams must be assigned before any call, because
 * every path starts from _getStoragePath(storageParams). getSchema runs getAllShpFile, then
 * getTargetShpFilePath, then the cpg/prj/dbf/shp header readers, ShapeFileHandle.getSchema and
 * finally AtlasVectorSchemaUtils.combineMultiSft.
 */
package com.garralin.atlas.data.vector.shapefile.storage.common

import java.nio.charset.Charset

import com.garralin.atlas.common.error.{ExistException, NoExpectException, NotFoundException, NotImplementedException}
import com.garralin.atlas.common.io.StandardInput
import com.garralin.atlas.common.utils.{CollectionUtils, FileUtils}
import com.garralin.atlas.common.`with`.WithTargetClass
import com.garralin.atlas.data.common.data._
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import com.garralin.atlas.data.vector.common.jts.JTSUtils
import com.garralin.atlas.data.vector.shapefile.common.ShapeFileHandle
import com.garralin.atlas.data.vector.shapefile.common.cpg.CpgReader
import com.garralin.atlas.data.vector.shapefile.common.dbf.DbaseFileHeader
import com.garralin.atlas.data.vector.shapefile.common.prj.PrjReader
import com.garralin.atlas.data.vector.shapefile.common.shp.ShpHeader
import com.garralin.atlas.data.vector.shapefile.dao.ShapeFileDMDaoFactory
import com.garralin.atlas.data.vector.shapefile.datastore.ShapeFileAtlasDataStore
import com.garralin.atlas.index.common.AtlasIndex
import com.garralin.atlas.dataset.common.manager.DataManager
import com.garralin.atlas.dataset.common.manager.DataManager.DataType
import com.garralin.atlas.dataset.vector.common.{AtlasVectorSchema, AtlasVectorSchemaUtils}
import org.apache.commons.lang3.StringUtils
import org.locationtech.geomesa.filter.FilterHelper
import org.locationtech.geomesa.filter.factory.FastFilterFactory
import org.locationtech.jts.geom.Geometry
import org.opengis.feature.simple.SimpleFeatureType

import scala.collection.mutable

abstract class ShapeFileStorageInfo[F] extends AtlasStorageInfo {
  this: FileSystemStorageInfo[F] =>

  /**
   * Starts as null (the `_` default) and is read by nearly every method, so it has to be set
   * before connection or any schema call.
   */
  var storageParams: Map[String, String] = _

  def _connection(): Unit

  /**
   * Runs the subclass hook first, then reports success only if the storage root exists; a missing
   * root gives a warning and false, not an exception.
   */
  override def connection(): Boolean = {
    this._connection()
    // 判断连接目录是否存在
    // 如果不存在，则认为连接出错
    val exist = this._isExist(this._getStoragePath(storageParams))
    if (!exist) {
      logger.warn(s"连接的数据路径不存在:${this._getStoragePath(storageParams)}")
    }
    exist
  }

  override def createSchema(schema: AtlasSchema,
                            storageName: AtlasDataName,
                            params: Map[String, String]): Unit = {
    // The directory is created before any check, so it is left behind even when the method later
    // throws.
    val datasetSchemaPath = getDataSetSchemaPath(storageName)
    // 先创建文件夹
    this._makeDir(datasetSchemaPath)

    // Defaults are replace-mode (append false) with forced overwrite (force true); append mode
    // always throws below.
    val isAppend = params.getOrElse(AtlasStorageInfo.STORAGE_IS_APPEND, "false").toBoolean
    val writeForce = params.getOrElse(AtlasStorageInfo.STORAGE_WRITE_FORCE, "true").toBoolean

    WithTargetClass[AtlasVectorSchema](schema, { atlasSchema: AtlasVectorSchema =>
      if (!isAppend) {
        if (StringUtils.isNotEmpty(storageName.localName)) {
          // Builds one name per suffix in SHAPE_SUFFIX_ALL, e.g. localName "roads" gives
          // roads.shp, roads.shx, roads.dbf, roads.cpg, roads.prj, roads.sbn and roads.qix.
          val deleteFiles = ShapeFileStorageInfo.SHAPE_SUFFIX_ALL.map(suffix =>
            s"${storageName.localName}.${suffix}")

          // 先删除
          if(CollectionUtils.nonEmpty(deleteFiles)){
            deleteFiles.foreach(deleteFile =>{
              val deleteFilePath = this._mergePath(datasetSchemaPath,deleteFile)
              if(this._isExist(deleteFilePath)){
                // With force off, the first existing file throws ExistException; nothing has been
                // deleted by then, because earlier iterations only skipped missing files.
                if(!writeForce){
                  throw ExistException(s"文件已存在:${deleteFilePath}")
                } else {
                  // 强制删除
                  this._delete(deleteFilePath)
                }
              }
            })
          }
        }
      } else {
        // 追加写
        throw NotImplementedException("未实现追加写入shapefile的功能!")
      }
    })
  }

  /**
   * Deletes whichever of the seven suffixed files exist, ignores missing ones, and always returns
   * true.
   */
  override def deleteSchema(storageName: AtlasDataName): Boolean = {
    val datasetSchemaPath = getDataSetSchemaPath(storageName)
    val deleteFiles = ShapeFileStorageInfo.SHAPE_SUFFIX_ALL.map(suffix =>
      s"${storageName.localName}.${suffix}")

    // 先删除
    if(CollectionUtils.nonEmpty(deleteFiles)){
      deleteFiles.foreach(deleteFile =>{
        val deleteFilePath = this._mergePath(datasetSchemaPath,deleteFile)
        if(this._isExist(deleteFilePath)){
          this._delete(deleteFilePath)
        }
      })
    }
    true
  }

  /**
   * Has the side effect of creating the dataset directory. Returns true only when all four
   * SHAPE_SUFFIX_MIN files exist under their exact lower-suffix names, unlike getShapeFiles, which
   * matches names case-insensitively.
   */
  override def existSchema(storageName: AtlasDataName): Boolean = {
    val datasetSchemaPath = getDataSetSchemaPath(storageName)
    //如果不存在dataset，先创建dataset
    this._makeDir(datasetSchemaPath)

    // shp dbf shx prj
    if (StringUtils.isNotEmpty(storageName.localName)) {

      val requiredFiles = ShapeFileStorageInfo.SHAPE_SUFFIX_MIN.map(suffix =>
        s"${storageName.localName}.${suffix}")

      var exist = true
      requiredFiles.foreach(requiredFile =>{
        val requireFilePath = this._mergePath(datasetSchemaPath, requiredFile)
        if (!this._isExist(requireFilePath)) {
          exist = false
        }
      })
      exist
    } else {
      false
    }
  }

  /**
   * Root path plus separator plus namespace, e.g. root "/data" and namespace "city" give
   * "/data/city" when _separatorChar is '/'; an empty namespace yields the root itself.
   */
  def getDataSetSchemaPath(storageName: AtlasDataName): String = {
    var datasetSchemaPath = this._getStoragePath(storageParams)
    if (StringUtils.isNotEmpty(storageName.nameSpace)) {
      datasetSchemaPath = datasetSchemaPath + this._separatorChar + storageName.nameSpace
    }
    datasetSchemaPath
  }

  /**
   * Builds one SimpleFeatureType per shape file that getAllShpFile finds, then merges them into a
   * single AtlasVectorSchema named dataName.
   */
  override def getSchema(storageName: AtlasDataName, dataName: AtlasDataName,params: Map[String, String]): AtlasSchema = {
    val allShpNames = getAllShpFile(storageName)
    val sftSeq = mutable.Buffer[SimpleFeatureType]()
    allShpNames.foreach(shpName =>{
      // Suffix order here fixes the indices read below: 0 cpg, 1 prj, 2 dbf, 3 shp.
      val sftRequireFiles = getTargetShpFilePath(
        shpName,
        Seq( ShapeFileStorageInfo.CPG,
          ShapeFileStorageInfo.PRJ,
          ShapeFileStorageInfo.DBF,
          ShapeFileStorageInfo.SHP))

      // An absent cpg yields "" from getTargetShpFilePath, and getCharset then returns null.
      val cpgFilePath = sftRequireFiles.head
      val charset = getCharset(cpgFilePath)
      val crsWkt = getCrsWkt(sftRequireFiles(1))
      val dbaseFileHeader = getDbaseFileHeader(sftRequireFiles(2), charset)
      val shpFileHeader = getShpFileHeader(sftRequireFiles(3))

      val sft = ShapeFileHandle.getSchema(
        shpName._1,
        dbaseFileHeader,
        shpFileHeader,
        crsWkt)

      // Serialized headers and the full dbf/shp paths go into user data so later readers can reuse
      // them without reopening the header.
      val dbfHeaderString = DbaseFileHeader.serialize(dbaseFileHeader)
      sft.getUserData.put(ShapeFileStorageInfo.SHAPE_DBF_HEADER, dbfHeaderString)
      sft.getUserData.put(ShapeFileStorageInfo.DBF, sftRequireFiles(2))

      val shpHeaderString = ShpHeader.serialize(shpFileHeader)
      sft.getUserData.put(ShapeFileStorageInfo.SHAPE_SHP_HEADER, shpHeaderString)
      sft.getUserData.put(ShapeFileStorageInfo.SHP, sftRequireFiles(3))

      // Feature count comes from the dbf record count, not from the shp file.
      sft.setCount(dbaseFileHeader.getNumRecords)
      sftSeq.append(sft)
    })

    val atlasSchema = AtlasVectorSchema(dataName)
    atlasSchema.setOriginDataName(storageName)
    atlasSchema.setSimpleFeatureTypes(sftSeq)
    // 根据过滤条件，计算元数据
    val selectColumnsOpt = params.get(AtlasVectorSchema.SCHEMA_SELECT_COLUMNS)
    val epsgOpt = params.get(AtlasVectorSchema.SCHEMA_UNITY_EPSG)

    var selectRangeOpt:Option[Geometry] = None
    val cqlOpt = params.get(AtlasVectorSchema.SCHEMA_FILTER_CQL)
    // A CQL filter is honoured only for a single shape file; with several, it is logged as
    // ineffective and ignored.
    if(cqlOpt.isDefined){
      if(sftSeq.size > 1){
        logger.warn("设置的筛选表达式不生效")
      } else {
        //处理过滤范围
        val filterVisitor = FilterHelper.extractGeometries(
          sftSeq.head,
          FastFilterFactory.toFilter(sftSeq.head,cqlOpt.get),
          sftSeq.head.getGeometryDescriptor.getLocalName)
        if (filterVisitor.nonEmpty) {
          val union = JTSUtils.toUnionGeometry(filterVisitor.values)
          selectRangeOpt = Some(union)
        }
      }
    }

    // Column selection, target EPSG and the range are applied while combining the per-file types.
    AtlasVectorSchemaUtils.combineMultiSft(atlasSchema, selectColumnsOpt, epsgOpt, selectRangeOpt)

    atlasSchema.getUserData.put(DataManager.DATA_TYPE, DataType.VECTOR)

    AtlasVectorSchemaUtils.addIdentity(atlasSchema)

    atlasSchema
  }

  /**
   * Throws NotFoundException when the shp file is absent; the stream is closed in finally even if
   * reading the header fails.
   */
  private def getShpFileHeader(shpPath: String): ShpHeader = {
    val shpFileHeader = new ShpHeader

    if (this._isExist(shpPath)) {
      val shpInputStream = this._getExistStandardInput(shpPath, storageParams)
      try {
        shpFileHeader.read(shpInputStream)
        shpFileHeader
      } finally {
        shpInputStream.closeStream()
      }
    } else {
      throw NotFoundException("shp文件不存在,无法获取schema!")
    }
  }

  /**
   * Same pattern as the shp reader; charset may be null when no cpg was found.
   */
  private def getDbaseFileHeader(dbfPath: String, charset: Charset): DbaseFileHeader = {
    val dbaseFileHeader = new DbaseFileHeader(charset)

    if (this._isExist(dbfPath)) {
      val dbfInputStream = this._getExistStandardInput(dbfPath, storageParams)
      try {
        dbaseFileHeader.readHeader(dbfInputStream)
        dbaseFileHeader
      } finally {
        dbfInputStream.closeStream()
      }
    } else {
      throw NotFoundException("dbf文件不存在,无法获取schema!")
    }
  }

  /**
   * Returns null rather than throwing when the path is blank or the cpg file is missing, so cpg
   * stays optional.
   */
  private def getCharset(cpgFilePath: String): Charset = {
    var charset: Charset = null
    // 如果cpg文件存在，就尝试读一下
    if (!StringUtils.isBlank(cpgFilePath) && this._isExist(cpgFilePath)) {
      val standardInput = this._getExistStandardInput(cpgFilePath, storageParams)
      try {
        charset = CpgReader.read(standardInput)
      } finally {
        standardInput.closeStream()
      }
    }
    charset
  }

  /**
   * Unlike cpg, prj is mandatory: a missing file throws NotFoundException.
   */
  private def getCrsWkt(prjFilePath: String): String = {
    if (this._isExist(prjFilePath)) {
      val standardInput: StandardInput = this._getExistStandardInput(prjFilePath, storageParams)
      try {
        PrjReader.read(standardInput)
      } finally {
        standardInput.closeStream()
      }
    } else {
      throw NotFoundException("prj文件不存在,无法获取schema!")
    }
  }

  /**
   * Returns full paths in the same order as suffixes, with "" for any suffix absent from the file
   * map, e.g. a map without cpg turns Seq(cpg, prj, dbf, shp) into ("", dir/x.prj, dir/x.dbf,
   * dir/x.shp).
   */
  private def getTargetShpFilePath(storageNameInfo: (AtlasDataName,Map[String,String]),
                                   suffixes: Seq[String]): Seq[String] = {
    val dataNameSchema = getDataSetSchemaPath(storageNameInfo._1)
    suffixes.map(suffix => {
      if(storageNameInfo._2.contains(suffix)){
        this._mergePath(
          dataNameSchema,
          storageNameInfo._2(suffix))
      } else {
        ""
      }
    } )
  }

  /**
   * Resolves a name to (dataset name, suffix-to-file map) pairs in four cases, depending on
   * whether namespace and localName are set.
   */
  private def getAllShpFile(storageDataName: AtlasDataName): Seq[(AtlasDataName, Map[String, String])] = {
    val dataNameSchema = getDataSetSchemaPath(storageDataName)

    val shpAtlasDataNames: Seq[(AtlasDataName, Map[String, String])] = {
      if (StringUtils.isNotEmpty(storageDataName.nameSpace)) {
        // 如果命名空间已指定，目标目录为设置的namespace
        val fileNames = Option(this._listFile(dataNameSchema)).toSeq.flatten
          .map(file => this._getName(file))
          .map(n=>(n.toLowerCase,n)).toMap

        if (StringUtils.isNotEmpty(storageDataName.localName)) {
          // 指定模式
          // shp dbf shx prj
          val allShapeFileMap = getShapeFiles(storageDataName, fileNames)
          Seq((AtlasDataName(storageDataName.nameSpace, storageDataName.localName), allShapeFileMap))
        } else {
          // 获取路径下的shape文件列表
          val dirMap = this._listDir(this._getStoragePath(storageParams))
            .map(dir => this._getName(dir))
            .map(dir=>(dir.toLowerCase,dir)).toMap

          // The folder is matched in lower case, like the keys of dirMap.
          var nameSpace = storageDataName.nameSpace
          if (!dirMap.contains(nameSpace.toLowerCase)) {
            throw NotFoundException("未发现文件夹:" + nameSpace)
          } else {
            nameSpace = dirMap(nameSpace.toLowerCase)
          }

          getShapeFileRawNameMap(nameSpace)
            .map(kv => {
              (AtlasDataName(nameSpace, kv._1), kv._2)
            }).toSeq
        }
      } else {
        // 命名空间未指定，数据在当前路径下
        if (StringUtils.isNotEmpty(storageDataName.localName)) {
          // 指定模式
          // shp dbf shx prj
          val fileNames = this._listFile(dataNameSchema)
            .map(file => this._getName(file))
            .map(n=>(n.toLowerCase,n)).toMap

          val allShapeFileMap = getShapeFiles(storageDataName, fileNames)
          Seq((AtlasDataName(storageDataName.nameSpace, storageDataName.localName), allShapeFileMap))
        } else {
          // 获取路径下的shape文件列表
          this._listDir(this._getStoragePath(storageParams))
            .map(dir => this._getName(dir))
            .flatMap(ns => {
              getShapeFileRawNameMap(ns).map(kv => {
                (AtlasDataName(ns, kv._1), kv._2)
              })
            }).toSeq
        }
      }
    }

    // An empty result means no shape data at the resolved location, reported as NotFoundException.
    if (CollectionUtils.isEmpty(shpAtlasDataNames)) {
      // 代表所给的路径上并没有shp文件，所以认为该数据不存在
      throw NotFoundException("未能找到指定数据 " + storageDataName.nameSpace + ":" +
        storageDataName.localName + " 的数据集描述信息")
    }
    shpAtlasDataNames
  }

  /**
   * Maps each suffix to its on-disk file name, e.g. files Roads.SHP, roads.shx, roads.dbf,
   * roads.prj and roads.cpg with localName "roads" give shp->Roads.SHP, shx, dbf, prj and cpg
   * entries, with no sbn or qix keys.
   */
  def getShapeFiles(storageDataName: AtlasDataName,fileNameMap: Map[String, String]): Map[String,String] = {
    val resultMap = mutable.HashMap[String, String]()

    (ShapeFileStorageInfo.SHAPE_SUFFIX_ALL.indices).foreach(i => {
      val suffix = ShapeFileStorageInfo.SHAPE_SUFFIX_ALL(i)
      val fullName = s"${storageDataName.localName}.${suffix}"

      if (ShapeFileStorageInfo.SHAPE_SUFFIX_MIN.contains(suffix)) {
        // getOrElse takes its default by name, so the exception is thrown only when one of the
        // four required files is missing.
        val rawName = fileNameMap.getOrElse(fullName.toLowerCase,
          throw NoExpectException(s"期望的文件 ${fullName} 没有找到!"))

        resultMap.put(suffix, rawName)
      } else if (fileNameMap.contains(fullName.toLowerCase)) {
        resultMap.put(suffix, fileNameMap(fullName.toLowerCase))
      }

    })
    resultMap.toMap
  }

  /**
   * Dataset names are the keys of the per-namespace file map.
   */
  override def getAllDataSetNames(storageNameSpace: String): Array[String] = {
    getShapeFileRawNameMap(storageNameSpace).keys.toArray
  }

  /**
   * Lists files under root/namespace and groups their names using the required suffix set; a null
   * listing yields an empty map.
   */
  private def getShapeFileRawNameMap(storageNameSpace: String): Map[String, Map[String, String]] = {
    val storageNameSpacePath = this._mergePath(this._getStoragePath(storageParams),storageNameSpace)
    val files = this._listFile(storageNameSpacePath)
    if (files != null) {
      FileUtils.filterSimpleNameSuffixContain(files.map(file => this._getName(file)),
        ShapeFileStorageInfo.SHAPE_SUFFIX_MIN
      )
    } else {
      Map[String, Map[String, String]]()
    }
  }

  /**
   * 根据回调更新index信息到存储层
   *
   * @param storageName 存储的数据集名称
   * @param atlasIndex  索引对象
   * @tparam Q 查询索引对象类
   * @tparam R 查询结果类
   */
  override def update[Q, R](storageName: AtlasDataName, atlasIndex: AtlasIndex[Q, R]): Unit = {
    // Always throws; index updates are not supported for shapefiles.
    throw NotImplementedException("未实现索引更新方法")
  }

  /**
   * The DAO factory is chosen by storage name; on a key clash, call params override storageParams
   * because the right side of ++ wins.
   */
  override def getAtlasDataSetReadDao(schema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao = {
    val shapeFileDMDaoFactory = ShapeFileDMDaoFactory.getDao(this._getStorageName)

    WithTargetClass[AtlasVectorSchema](schema, { atlasVectorSchema: AtlasVectorSchema =>
      shapeFileDMDaoFactory.createDMRDao(atlasVectorSchema, storageParams ++ params)
    })
  }

  override def getAtlasDataSetWriteDao(storageName: AtlasDataName,atlasSchema: AtlasSchema, createSchema: AtlasSchema): AtlasDataModelWDao = {
    val shapeFileDMDaoFactory = ShapeFileDMDaoFactory.getDao(this._getStorageName)

    WithTargetClass[AtlasVectorSchema](atlasSchema, { atlasVectorSchema: AtlasVectorSchema =>
      // The write DAO receives only storageParams; createSchema is cast directly and throws
      // ClassCastException if it is not an AtlasVectorSchema.
      shapeFileDMDaoFactory.createDMWDao(
        storageName,atlasVectorSchema, createSchema.asInstanceOf[AtlasVectorSchema], storageParams)
    })
  }

  override def getDataStoreFormat(): String = ShapeFileAtlasDataStore.SHAPE_STORAGE_FORMAT

  override def getStorageParams(): Map[String, String] = {
    storageParams
  }

  override def getDaoFactoryParams(): Map[String, String] = {
    // The format entry comes first, so a subclass map with the same key replaces it.
    Map(AtlasDataStore.DATA_STORE_FORMAT -> ShapeFileAtlasDataStore.SHAPE_STORAGE_FORMAT) ++
      _getDaoFactoryParams()
  }
  def _getDaoFactoryParams(): Map[String, String]
}

object ShapeFileStorageInfo {
  val SHAPE_DBF_HEADER: String = "atlas.data.vector.shapefile.dbf.header"
  val SHAPE_SHP_HEADER: String = "atlas.data.vector.shapefile.shp.header"

  val SHP: String = "shp"
  val SHX: String = "shx"
  val DBF: String = "dbf"
  val CPG: String = "cpg"
  val PRJ: String = "prj"
  val SBN: String = "sbn"
  val QIX: String = "qix"

  /**
   * ALL drives deletion and optional-file lookup, MIN is the set that must be present to count as
   * a dataset, and WRITE adds cpg to that set.
   */
  val SHAPE_SUFFIX_ALL: Array[String] = Array(SHP, SHX, DBF, CPG, PRJ, SBN, QIX)
  val SHAPE_SUFFIX_MIN: Array[String] = Array(SHP, SHX, DBF, PRJ)
  val SHAPE_SUFFIX_WRITE: Array[String] = Array(SHP, SHX, DBF, PRJ, CPG)

}
