/*
 * Manages file-geodatabase folders (directories ending in ".gdb") under a file-system storage
 * root, supplied through the self-type mix-in. Writes and deletes go through GDAL's OpenFileGDB
 * driver. Reads parse the geodatabase catalog table and each layer's table and index files
 * directly through FileGdb. getAllLayerNameMap and getLayerFileMap resolve a requested name to
 * layer file paths, and getSchema then turns those paths into one combined vector schema. Every
 * method derives the root from storageParams, so that field must be set before anything else is
 * called.
 */
package com.garralin.atlas.data.vector.filegdb.storage.common

import com.garralin.atlas.common.error.{IoException, NotFoundException, NotImplementedException, NotMatchException, NotSupportException}
import com.garralin.atlas.common.`with`.WithTargetClass
import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.vector.common.jts.JTSUtils
import com.garralin.atlas.data.vector.filegdb.common.ParseGDB.FileGdb
import com.garralin.atlas.data.vector.filegdb.dao.FileGdbDMDaoFactory
import com.garralin.atlas.data.vector.filegdb.datastore.FileGdbAtlasDataStore
import com.garralin.atlas.data.vector.gdal.common._
import com.garralin.atlas.dataset.common.manager.DataManager
import com.garralin.atlas.dataset.vector.common.{AtlasVectorSchema, AtlasVectorSchemaUtils}
import com.garralin.atlas.index.common.AtlasIndex
import org.apache.commons.lang3.StringUtils
import org.locationtech.geomesa.filter.FilterHelper
import org.locationtech.geomesa.filter.factory.FastFilterFactory
import org.locationtech.jts.geom.Geometry

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.util.Try

/**
 * The self-type requires a FileSystemStorageInfo mix-in, which supplies the path, listing,
 * existence, delete and input-stream helpers used throughout.
 */
abstract class FileGdbStorageInfo[F] extends AtlasStorageInfo {
  this:FileSystemStorageInfo[F] =>
  /**
   * Nothing in this class assigns this field. It starts as null and must hold the storage
   * parameters before connection, createSchema or any read is used.
   */
  protected var storageParams:Map[String ,String] = _

  protected def _getCompletePath(path:String):String

  protected def _connection():Unit

  /**
   * Runs the backend-specific _connection first, then reports whether the storage root exists; a
   * missing root only logs a warning and returns false.
   */
  override def connection(): Boolean = {
    _connection()
    val exist = _isExist(_getStoragePath(storageParams))
    if(!exist){
      logger.warn(s"连接的数据路径不存在:${_getStoragePath(storageParams)}")
    }
    exist
  }

  //如果已经存在同名的gdb，在其中写入图层

  /**
   *  创建数据图层
   * @param schema
   * @param storageName
   * @param params
   */
  override def createSchema(schema: AtlasSchema, storageName: AtlasDataName, params: Map[String, String]): Unit = {
    // The write defaults to overwrite (isAppend false) and to force (writeForce true) when the
    // keys are absent.
    val isAppend = params.getOrElse(AtlasStorageInfo.STORAGE_IS_APPEND, "false").toBoolean
    val writeForce = params.getOrElse(AtlasStorageInfo.STORAGE_WRITE_FORCE, "true").toBoolean
    //写入
    GDAL_Register.registerVectorAllIfNot()
    _makeDir(_getStoragePath(storageParams))
    val driver = GDAL_Driver_Helper.GetOgrDriverByName("OpenFileGDB")
    GDAL_DataSource_Helper.testCreateDataSource(driver)
    if(StringUtils.isNotEmpty(storageName.nameSpace)){
      // The namespace suffix check ignores case: "roads.GDB" passes, while "roads" throws.
      if(!StringUtils.endsWithIgnoreCase(storageName.nameSpace,s".${FileGdbStorageInfo.GDB_SUFFIX}")){
        throw new NotMatchException("文件夹后缀必须以.gdb结尾")
      }
      val gdbPath = _mergePath(_getStoragePath(storageParams),storageName.nameSpace)
      val completePath = _getCompletePath(gdbPath)
      var ds = if(_isExist(gdbPath)){
        GDAL_DataSource_Helper.getDataSource(driver,completePath)
      }
      else{
        GDAL_DataSource_Helper.createDataSource(driver,completePath)
      }
      try {
        //无法获取到数据源
        if (ds == null) {
          logger.warn(s"GDAL无法获取到 $completePath 中的数据源")
          if(!writeForce){
            throw IoException(s"GDAL无法获取到 $completePath 中的数据源")
          }
          else{
            _delete(gdbPath)
            ds = GDAL_DataSource_Helper.createDataSource(driver, completePath)
          }
        }
        if (StringUtils.isNotEmpty(storageName.localName)){
          ////覆盖写入需要删除已有图层
          if(!isAppend){
            GDAL_Layer_Helper.deleteLayerIfExist(ds,storageName.localName,writeForce)
          }
        }
        else{
          if (!isAppend) {
            throw NotSupportException("没有设置保存名称，仅支持追加写入数据!")
          } else {
            // An empty layer name is accepted only for appends, after checking that the datasource
            // can create layers.
            GDAL_Layer_Helper.testCreateLayer(ds)
          }
        }
      }
      finally {
        // The native datasource is released even when validation throws; Try stops a failing
        // release from hiding the original exception.
        if(ds != null)
          Try(ds.delete())
      }
    }
    else {
      //没有设置命名空间，且非追加写入，抛出异常，不支持
      if (!isAppend) {
        throw NotSupportException("没有设置保存命名空间，仅支持追加写入数据!")
      }
      else if(!StringUtils.isNotEmpty(storageName.localName)){
        throw NotFoundException("命名空间为空时必须指定图层名称!")
      }
    }
  }

  /**
   * 返回具体的存储图层
   * @param dataName
   * @param params
   * @return 最终数据集
   */
  override def getSchema(storageName:AtlasDataName, dataName: AtlasDataName, params: Map[String, String]): AtlasSchema = {
    //FileGdb名转换
    val nameMap = getAllLayerNameMap(storageName)
    // Each map entry is one layer: a data name paired with its file name relative to the .gdb
    // folder.
    val nameIterator = nameMap.keysIterator
    val storagePath = _getStoragePath(storageParams)
    val sfts = ArrayBuffer[org.opengis.feature.simple.SimpleFeatureType]()
    while(nameIterator.hasNext){
      val rawDataName = nameIterator.next()
      val layerPath = nameMap(rawDataName)
      //根据parentName+layer 相对路径读取
      val layerPathPrefix = _mergePath(storagePath,rawDataName.nameSpace,layerPath)
      val layerNameTable = s"$layerPathPrefix.${FileGdb.TABLE_SUFFIX}"
      val layerNameTablx = s"$layerPathPrefix.${FileGdb.TABLX_SUFFIX}"
      val tableInput = _getExistStandardInput(layerNameTable,storageParams)
      val tablxInput = _getExistStandardInput(layerNameTablx,storageParams)
      try {
        val schema = FileGdb.getSchema(tableInput, tablxInput, rawDataName)
        // The layer's path prefix is recorded in the feature type's user data, so later users of
        // the schema can find its files.
        schema.getUserData.put(FileGdbStorageInfo.GDB_LAYER_PATH_PREFIX,layerPathPrefix)
        sfts.append(schema)
      } finally {
        Try(tableInput.closeStream())
        Try(tablxInput.closeStream())
      }
    }
    val atlasSchema = AtlasVectorSchema(dataName)
    atlasSchema.setOriginDataName(storageName)
    atlasSchema.setSimpleFeatureTypes(sfts)
    val selectColumnsOpt = params.get(AtlasVectorSchema.SCHEMA_SELECT_COLUMNS)
    val epsgOpt = params.get(AtlasVectorSchema.SCHEMA_UNITY_EPSG)
    var selectRangeOpt:Option[Geometry] =  None
    //根据cql 过滤 sft
    val cqlOpt = params.get(AtlasVectorSchema.SCHEMA_FILTER_CQL)
    if(cqlOpt.isDefined){
      // The CQL filter is applied only when exactly one layer was resolved; with several layers it
      // is ignored with a warning.
      if(sfts.size > 1){
        logger.warn("设置的筛选表达式不生效")
      }
      else{
        val filter = FastFilterFactory.toFilter(sfts.head,cqlOpt.get)
        // Geometry literals in the filter on the default geometry attribute are unioned into one
        // selection range, which is passed to combineMultiSft.
        val filterVisitor = FilterHelper.extractGeometries(sfts.head,filter,sfts.head.getGeometryDescriptor.getLocalName)
        if(filterVisitor.nonEmpty){
          val union = JTSUtils.toUnionGeometry(filterVisitor.values)
          selectRangeOpt = Some(union)
        }
      }
    }
    AtlasVectorSchemaUtils.combineMultiSft(atlasSchema,selectColumnsOpt,epsgOpt,selectRangeOpt)
    atlasSchema.getUserData.put(DataManager.DATA_TYPE, DataManager.DataType.VECTOR)
    //添加唯一标识字段
    AtlasVectorSchemaUtils.addIdentity(atlasSchema)
    atlasSchema
  }

  /**
   * Only checks that the .gdb folder exists, not the layer. As a side effect it registers GDAL and
   * creates the storage root.
   */
  override def existSchema(storageName: AtlasDataName): Boolean = {
    GDAL_Register.registerVectorAllIfNot()
    _makeDir(_getStoragePath(storageParams))
    val driver = GDAL_Driver_Helper.GetOgrDriverByName("OpenFileGDB")
    GDAL_DataSource_Helper.testCreateDataSource(driver)

    //数据写入到gdb中，如果设置了localName，不存为多个文件夹，所以不需要判断localName的情况
    if(StringUtils.isNotEmpty(storageName.nameSpace)){
      if (!StringUtils.endsWithIgnoreCase(storageName.nameSpace, s".${FileGdbStorageInfo.GDB_SUFFIX}")) {
        throw new NotMatchException("文件夹后缀必须以.gdb结尾")
      }
      val gdbPath = _mergePath(_getStoragePath(storageParams), storageName.nameSpace)
      if (_isExist(gdbPath))
        true
      else {
        false
      }
    }
    else{
      false
    }
  }

  /**
   * Opens the geodatabase and deletes the first layer whose name matches localName
   * case-insensitively. It returns false when no layer matches or the geodatabase cannot be
   * opened, and releases the data source either way.
   */
  override def deleteSchema(storageName: AtlasDataName): Boolean = {
    val driver = GDAL_Driver_Helper.GetOgrDriverByName("OpenFileGDB")

    //数据写入到gdb中，如果设置了localName，不存为多个文件夹，所以不需要判断localName的情况
    val gdbPath = _mergePath(_getStoragePath(storageParams), storageName.nameSpace)
    val completePath = _getCompletePath(gdbPath)
    val datasource = GDAL_DataSource_Helper.getDataSource(driver,completePath)
    if (datasource == null) return false
    try {
      var iLayer = -1
      var isContinue = true
      var index = 0
      // isContinue stops the scan at the first match, so iLayer holds the lowest matching index.
      while(index < datasource.GetLayerCount() && isContinue){
        if(StringUtils.equalsIgnoreCase(storageName.localName,datasource.GetLayerByIndex(index).GetName())){
          iLayer = index
          isContinue = false
        }
        index += 1
      }
      if(iLayer == -1)
        false
      else{
        datasource.DeleteLayer(iLayer)
        true
      }
    } finally {
      Try(datasource.delete())
    }
  }

  /**
   * Returns the layer names listed in the catalog table of the given .gdb folder.
   */
  override def getAllDataSetNames(storageNameSpace:String): Array[String] = {
    val (_,layerFileMap) = getLayerFileMap(storageNameSpace)
    layerFileMap.keySet.toArray
  }

  private def getAllLayerNameMap(storageName: AtlasDataName):Map[AtlasDataName,String]= {
    //数据写入到gdb中，如果设置了localName，不存为多个文件夹，所以不需要判断localName的情况
    if (StringUtils.isNotEmpty(storageName.nameSpace) &&
      !StringUtils.endsWithIgnoreCase(storageName.nameSpace, s".${FileGdbStorageInfo.GDB_SUFFIX}")) {
      throw new NotMatchException("文件夹后缀必须以.gdb结尾")
    }
    val storageNameSpaces = ArrayBuffer[String]()
    if (StringUtils.isEmpty(storageName.nameSpace)) {
      // With no namespace, every entry in the root whose name ends in ".gdb" is scanned. This
      // suffix test is case-sensitive, unlike the checks above.
      val gdbNames = _listDir(_getStoragePath(storageParams))
        .map(file => _getName(file))
        .filter(gdbName => StringUtils.endsWith(gdbName, s".${FileGdbStorageInfo.GDB_SUFFIX}"))
      storageNameSpaces.appendAll(gdbNames)
    }
    else {
      storageNameSpaces.append(storageName.nameSpace)
    }
    val mapList = ArrayBuffer[(AtlasDataName,String)]()
    val hasLocalName = StringUtils.isNotEmpty(storageName.localName)
    for(i <- storageNameSpaces.indices){
      val (nNameSpace,layerFileMap) = getLayerFileMap(storageNameSpaces(i))
      // Maps each lowercased layer name to its catalog spelling. A request for "Roads" becomes
      // "roads", which finds the catalog key "ROADS".
      val layerFileNameMap = layerFileMap.map(kv => (kv._1.toLowerCase,kv._1))
      //指定名称只要一个图层
      if(hasLocalName){
        // The throw is the by-name default of getOrElse, so it runs only when the layer is missing
        // from that geodatabase.
        val simpleFileName = layerFileMap(layerFileNameMap.getOrElse(storageName.localName.toLowerCase,
          throw NotFoundException(s"该数据集 ${storageNameSpaces(i)} 不包含指定的图层 ${storageName.localName}")))
        // The key uses the directory and layer spellings found on disk, not the spellings the
        // caller gave.
        mapList.append((AtlasDataName(nNameSpace, layerFileNameMap(storageName.localName.toLowerCase)), simpleFileName))
      }
      else {
        layerFileMap.foreach(m=>{
          mapList.append((AtlasDataName(nNameSpace, m._1), m._2))
        })
      }
    }
    mapList.toMap
  }

  /**
   * Matches the namespace against directory names in the root, ignoring case. It returns the real
   * directory name together with a map from each layer name to its relative file name, read from
   * the catalog table.
   */
  private def getLayerFileMap(storageNameSpace:String):(String,Map[String,String]) = {
    if(StringUtils.isEmpty(storageNameSpace))
      throw NotFoundException("请指定命名空间!")

    val storagePath = _getStoragePath(storageParams)
    val nStorageNameSpaceOpt = _listDir(storagePath).map(file => _getName(file))
      .find(dirName => StringUtils.equalsIgnoreCase(storageNameSpace, dirName))

    if (nStorageNameSpaceOpt.isEmpty) {
      throw NotFoundException(s"未找到指定名称$storageNameSpace"+"的FileGdb文件!")
    }
    val gdbPath = _mergePath(storagePath, nStorageNameSpaceOpt.get)
    val a1TablePath = _mergePath(gdbPath, FileGdb.A1_TABLE)
    val a1TablxPath = _mergePath(gdbPath, FileGdb.A1_TABLX)
    val a1TableInput = _getExistStandardInput(a1TablePath,storageParams)
    val a1TablxInput = _getExistStandardInput(a1TablxPath,storageParams)

    val resultMap = mutable.Map[String,String]()
    try {
      // Entries are copied into the map, so a later duplicate layer name replaces an earlier one.
      FileGdb.catalogTable(a1TableInput, a1TablxInput).foreach(table => resultMap.put(table._1, table._2))
    }
    finally {
      Try(a1TableInput.closeStream())
      Try(a1TablxInput.closeStream())
    }
    (nStorageNameSpaceOpt.get,resultMap.toMap)
  }

  /**
   * Index updates are not supported for this storage and always throw.
   */
  override def update[Q, R](storageName: AtlasDataName, atlasIndex: AtlasIndex[Q, R]): Unit = {
    throw NotImplementedException("未实现索引更新方法")
  }

  override def getAtlasDataSetReadDao(schema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao = {
    val fileGdbDMDaoFactory = FileGdbDMDaoFactory.getDao(_getStorageName)
    // Per-call params are appended after storageParams, so on a key clash the per-call value wins.
    WithTargetClass[AtlasVectorSchema].apply(schema, (atlasVectorSchema: AtlasVectorSchema) =>
      fileGdbDMDaoFactory.createDMRDao(atlasVectorSchema,storageParams ++ params)
    )
  }

  override def getAtlasDataSetWriteDao(storageName:AtlasDataName,atlasSchema: AtlasSchema, createSchema: AtlasSchema): AtlasDataModelWDao = {
    val fileGdbDMDaoFactory = FileGdbDMDaoFactory.getDao(_getStorageName)
    // Only storageParams reach the write dao. createSchema is cast without a check and throws
    // ClassCastException if it is not an AtlasVectorSchema.
    WithTargetClass[AtlasVectorSchema].apply(atlasSchema, (atlasVectorSchema: AtlasVectorSchema) =>
      fileGdbDMDaoFactory.createDMWDao(storageName,atlasVectorSchema,createSchema.asInstanceOf[AtlasVectorSchema],storageParams)
    )
  }

  /**
   * 数据存储类型
   *
   * @return
   */
  override def getDataStoreFormat: String = {
    FileGdbAtlasDataStore.FILEGDB_STORAGE_FORMAT
  }

  /**
   * 数据存取专有参数信息
   *
   * @return
   */
  override def getStorageParams: Map[String, String] = storageParams

  /**
   * 数据存取专有参数信息
   *
   * @return
   */
  override def getDaoFactoryParams: Map[String, String] = {
    // _getDaoFactoryParams comes second, so it overrides the format entry if it uses the same key.
    Map(AtlasDataStore.DATA_STORE_FORMAT -> FileGdbAtlasDataStore.FILEGDB_STORAGE_FORMAT) ++ _getDaoFactoryParams
  }

  def _getDaoFactoryParams: Map[String, String]
}

object FileGdbStorageInfo extends Serializable {
  /**
   * Stored without the dot; every caller prepends "." before comparing folder names.
   */
  val GDB_SUFFIX:String = "gdb"
  /**
   * User-data key under which getSchema stores each layer's file path prefix.
   */
  val GDB_LAYER_PATH_PREFIX = "atlas.data.vector.filegdb.layer.path.prefix"

}
