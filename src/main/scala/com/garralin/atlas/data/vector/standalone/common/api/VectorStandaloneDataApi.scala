/*
 * Moves vector data between data stores and the in-memory dataset registry, and copies data from
 * one store to another in parallel. Each public load or save entry point splits a URL-style
 * parameter map into a storage name and the remaining parameters. It then calls a private overload
 * that fetches a store from AtlasDataHub, requires the standalone framework, connects, reads or
 * creates the schema, obtains a DAO, closes the store and hands the work to
 * VectorStandaloneProvider. transformData runs one TransRunnable per read partition on the given
 * executor, waits on a shared latch and merges the per-partition metadata. A store supplied by the
 * caller is never connected or closed here, and a failed non-append write deletes the target
 * schema.
 */
package com.garralin.atlas.data.vector.standalone.common.api

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{CountDownLatch, ExecutorService}

import com.garralin.atlas.common.config.AtlasSystemProperties
import com.garralin.atlas.common.error.{CancelOpException, IoException, NotEqualException}
import com.garralin.atlas.common.utils.UUIDUtils
import com.garralin.atlas.data.common.data.AtlasDataModelDao.DATA_TASK_ID
import com.garralin.atlas.data.common.data.{AtlasDataHub, AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.dataset.AtlasResultMetadata
import com.garralin.atlas.data.common.storage.AtlasDataParams
import com.garralin.atlas.data.common.storage.AtlasDataParams._
import com.garralin.atlas.data.vector.geojson.datastore.GeoJsonAtlasDataStore
import com.garralin.atlas.dataset.common.manager.DataManager
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.dataset.vector.standalone.{VectorStandaloneDataSet, VectorStandaloneProvider}
import com.garralin.atlas.dataset.vector.standalone.runnable.{RunningTaskInfo, TransRunnable, WriteRunningTaskInfo}
import org.apache.commons.lang3.StringUtils
import org.locationtech.jts.geom.Envelope
import org.opengis.feature.simple.SimpleFeature

/**
 * Holds no fields; every store, parameter map and executor arrives as an argument, so calls share
 * state only through DataManager and the stores themselves.
 */
object VectorStandaloneDataApi {

  //从数据存储中加载数据
  def loadVectorData(dataName: AtlasDataName, dataLabel: Option[Map[String, String]],
                     dataStoreFormat: String, loadParams: Map[String, String]): Unit = {

    // The format is the only key; this same map both selects the store implementation from
    // AtlasDataHub and builds the AtlasDataParams that split the caller's parameters.
    val dataStoreParams = Map(AtlasDataStore.DATA_STORE_FORMAT -> dataStoreFormat)
    val atlasParams = AtlasDataParams(dataStoreParams)
    //把数据url参数转换为存储和参数
    val (storageName, nLoadParams) = atlasParams.extractUrlParams(loadParams)

    // The format match ignores case, so "GEOJSON" and "geojson" both take the constant; any other
    // format takes the data URL from the original loadParams, before extractUrlParams split them.
    val dataLogName = if (StringUtils.equalsIgnoreCase(dataStoreFormat, GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT)) {
      GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT
    } else {
      loadParams.getDataUrl()
    }
    loadVectorData(dataName, dataLabel, storageName, dataStoreFormat, nLoadParams, dataLogName)
  }

  def loadVectorData(dataName: AtlasDataName, dataLabel: Option[Map[String, String]],
                     storageDataName: AtlasDataName, dataStoreFormat: String, loadParams: Map[String, String]): Unit = {
    // Overload for callers that already hold the storage name; no URL is split, so the log name
    // passed on is null.
    loadVectorData(dataName, dataLabel, storageDataName, dataStoreFormat, loadParams, null)
  }

  //从数据存储中加载数据
  private def loadVectorData(dataName: AtlasDataName, dataLabel: Option[Map[String, String]],
                     storageDataName: AtlasDataName, dataStoreFormat: String,
                     loadParams: Map[String, String], dataLogName: String): Unit = {
    val dataStoreParams = Map(AtlasDataStore.DATA_STORE_FORMAT -> dataStoreFormat)
    // The store is fetched before the framework check but is not connected until the check passes.
    val atlasDataStore = AtlasDataHub.getAtlasDataStore(dataStoreParams)

    val atlasFramework = AtlasSystemProperties.getFramework
    // Throws NotEqualException unless the configured framework is standalone, so no connection is
    // opened under any other framework.
    if (!AtlasSystemProperties.STANDALONE_FRAMEWORK.equals(atlasFramework)) {
      val msg = "设置的计算框架与当前的计算框架不相同，请检查配置!"
      throw NotEqualException(msg)
    }

    val atlasParams = AtlasDataParams(dataStoreParams)
    // Each extract call keeps only the part of loadParams meant for its phase: connecting, reading
    // the schema, and partitioning the read.
    val connectParams = atlasParams.extractConnectParams(loadParams)
    val schemaParams = atlasParams.extractGetSchemaParams(loadParams)
    val partitionParams = atlasParams.extractReadParams(loadParams)

    // Connecting must come before getSchema and the DAO request, and the store is closed right
    // after them, so all later reading goes through the DAO and the provider.
    atlasDataStore.connection(connectParams)

    val storageParams = atlasDataStore.getStorageInfo().getStorageParams()
    val daoFactoryParams = atlasDataStore.getStorageInfo().getDaoFactoryParams()
    // The schema is read from storageDataName but carries dataName, the name under which the
    // dataset is then registered.
    val atlasSchema = atlasDataStore.getSchema(storageDataName, dataName, schemaParams)
    val dao = atlasDataStore.getAtlasDataModelReadDao(atlasSchema, partitionParams)
    atlasDataStore.close()

    // The cast throws ClassCastException if the store returned a schema that is not an
    // AtlasVectorSchema.
    val standaloneProvider = VectorStandaloneProvider(atlasSchema.asInstanceOf[AtlasVectorSchema])
    val dataSet = standaloneProvider.provideData[Envelope, String, SimpleFeature](null, dao, partitionParams)

    // The dataset is registered with its optional label before afterRead is called on the provider
    // with the same DAO. The data type the store put in the schema joins the label (the caller's
    // own type label wins), since the registry's metadata queries match on it.
    val typeLabel = Option(atlasSchema.asInstanceOf[AtlasVectorSchema].getUserData.get(DataManager.DATA_TYPE))
      .map(dataType => Map(DataManager.DATA_TYPE -> dataType.toString))
    DataManager.register(dataSet, typeLabel.map(_ ++ dataLabel.getOrElse(Map())).orElse(dataLabel))
    standaloneProvider.afterRead(dao)
  }

  //从数据存储中加载数据
  private def loadVectorData(dataStoreFormat: String, loadParams: Map[String, String], loadAtlasDataStore: AtlasDataStore)
    : (AtlasDataModelRDao, VectorStandaloneDataSet[Envelope, String, SimpleFeature]) = {

    // Same URL splitting as the public loader, but the result is returned as a DAO and dataset
    // pair instead of being registered in DataManager.
    val dataStoreParams = Map(AtlasDataStore.DATA_STORE_FORMAT -> dataStoreFormat)
    val atlasParams = AtlasDataParams(dataStoreParams)
    //把数据url参数转换为存储和参数
    val (storageName, nLoadParams) = atlasParams.extractUrlParams(loadParams)

    val dataLogName = if (StringUtils.equalsIgnoreCase(dataStoreFormat, GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT)) {
      GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT
    } else {
      loadParams.getDataUrl()
    }
    loadVectorData( storageName, dataStoreFormat, nLoadParams, dataLogName, loadAtlasDataStore)
  }

  private def loadVectorData(storageDataName: AtlasDataName, dataStoreFormat: String,
                             loadParams: Map[String, String], dataLogName: String, loadAtlasDataStore: AtlasDataStore)
    : (AtlasDataModelRDao, VectorStandaloneDataSet[Envelope, String, SimpleFeature])= {
    val dataStoreParams = Map(AtlasDataStore.DATA_STORE_FORMAT -> dataStoreFormat)
    // A store passed in by the caller is reused as it is; only a store fetched from the hub is
    // connected and closed inside this method.
    val atlasDataStore = if(loadAtlasDataStore != null) loadAtlasDataStore else AtlasDataHub.getAtlasDataStore(dataStoreParams)

    val atlasFramework = AtlasSystemProperties.getFramework
    if (!AtlasSystemProperties.STANDALONE_FRAMEWORK.equals(atlasFramework)) {
      val msg = "设置的计算框架与当前的计算框架不相同，请检查配置!"
      throw NotEqualException(msg)
    }

    val atlasParams = AtlasDataParams(dataStoreParams)
    val connectParams = atlasParams.extractConnectParams(loadParams)
    val schemaParams = atlasParams.extractGetSchemaParams(loadParams)
    val partitionParams = atlasParams.extractReadParams(loadParams)

    if(loadAtlasDataStore == null){
      atlasDataStore.connection(connectParams)
    }

    val storageParams = atlasDataStore.getStorageInfo().getStorageParams()
    val daoFactoryParams = atlasDataStore.getStorageInfo().getDaoFactoryParams()
    // Uses a temporary data name, because this dataset is returned to the caller and never
    // registered under a name.
    val atlasSchema = atlasDataStore.getSchema(storageDataName, AtlasDataName.getTempDataName(), schemaParams)
    val dao = atlasDataStore.getAtlasDataModelReadDao(atlasSchema, partitionParams)
    if(loadAtlasDataStore == null) {
      atlasDataStore.close()
    }

    val standaloneProvider = VectorStandaloneProvider(atlasSchema.asInstanceOf[AtlasVectorSchema])
    val dataSet = standaloneProvider.provideData[Envelope, String, SimpleFeature](null, dao, partitionParams)
    (dao, dataSet)
  }

  //将数据保存到本地存储中
  def saveVectorData(atlasDataName: AtlasDataName, matchLabelOpts: Option[Map[String, String]], dataStoreFormat: String,
                     saveParams: Map[String, String]): Unit = {
    // Mirrors the public loader: the storage name comes from the URL parameters and the log name
    // follows the same GeoJSON rule, applied to saveParams.
    val dataStoreParams = Map(AtlasDataStore.DATA_STORE_FORMAT -> dataStoreFormat)
    val atlasParams = AtlasDataParams(dataStoreParams)
    //把数据url参数转换为存储和参数
    val (storageName, nSaveParams) = atlasParams.extractUrlParams(saveParams)

    val dataLogName = if (StringUtils.equalsIgnoreCase(dataStoreFormat, GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT)) {
      GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT
    } else {
      saveParams.getDataUrl()
    }
    saveVectorData(atlasDataName, matchLabelOpts, storageName, dataStoreFormat, nSaveParams, dataLogName)
  }

  def saveVectorData(atlasDataName: AtlasDataName, matchLabelOpts: Option[Map[String, String]],
                     storageName: AtlasDataName, dataStoreFormat: String, saveParams: Map[String, String]): Unit = {
    // Overload for callers that already hold the storage name; the log name passed on is null.
    saveVectorData(atlasDataName, matchLabelOpts, storageName, dataStoreFormat, saveParams, null)
  }

  private def saveVectorData(atlasDataName: AtlasDataName, matchLabelOpts: Option[Map[String, String]],
                     storageName: AtlasDataName, dataStoreFormat: String, saveParams: Map[String, String],
                     dataLogName: String): Unit = {
    // DataManager.get returns the registered dataset and its label as a pair, selected by name and
    // the optional label filter.
    DataManager.get[Envelope, String, SimpleFeature](atlasDataName, matchLabelOpts) match {
      case (atlasDataSet, dataLabel) =>

        val dataStoreParams = Map(AtlasDataStore.DATA_STORE_FORMAT -> dataStoreFormat)
        val atlasDataStore = AtlasDataHub.getAtlasDataStore(dataStoreParams)

        val atlasFramework = AtlasSystemProperties.getFramework
        if (!AtlasSystemProperties.STANDALONE_FRAMEWORK.equals(atlasFramework)) {
          val msg = "设置的计算框架与当前的计算框架不相同，请检查配置!"
          throw NotEqualException(msg)
        }

        val atlasParams = AtlasDataParams(dataStoreParams)
        val connectParams = atlasParams.extractConnectParams(saveParams)
        val createSchemaParams = atlasParams.extractCreateSchemaParams(saveParams)
        val writeParams = atlasParams.extractWriteParams(saveParams)

        // The append flag decides which schema becomes the target schema.
        val isAppend = atlasParams.isAppend(saveParams)

        atlasDataStore.connection(connectParams)
        // When appending, the existing target schema is read from storageName under the dataset's
        // own name; otherwise the dataset's schema is used. createSchema is called in both cases.
        val createSchema = if (isAppend) {
          val readSchemaParams = atlasParams.extractReadParams(saveParams)
          atlasDataStore.getSchema(storageName, atlasDataSet.getAtlasSchema.getDataName(), readSchemaParams)
        } else {
          atlasDataSet.getAtlasSchema
        }
        atlasDataStore.createSchema(createSchema, storageName, createSchemaParams)

        // The write DAO receives both the dataset's schema and the target schema, which differ
        // when appending to an existing store.
        val dao = atlasDataStore.getAtlasDataModelWriteDao(storageName, atlasDataSet.getAtlasSchema,
          createSchema)

        val storageParams = atlasDataStore.getStorageInfo().getStorageParams()
        val daoFactoryParams = atlasDataStore.getStorageInfo().getDaoFactoryParams()
        // The store is closed before writing starts, so saving runs only through the DAO and the
        // provider.
        atlasDataStore.close()

        val standaloneProvider = VectorStandaloneProvider(atlasDataSet.getAtlasSchema.asInstanceOf[AtlasVectorSchema])
        //保存数据
        val resultMetadata = standaloneProvider.saveData(atlasDataSet, dao,
          storageParams ++ daoFactoryParams ++ writeParams)

        standaloneProvider.afterSave(dao, atlasDataSet, resultMetadata)
    }
  }

  /**
   * Variant for an already-built dataset that writes with the given executor and reports progress
   * through runningTaskInfo.
   */
  private def saveVectorData(atlasDataSet: VectorStandaloneDataSet[Envelope, String, SimpleFeature],
                     dataStoreFormat: String, saveParams: Map[String, String],
                     saveAtlasDataStore:AtlasDataStore, executorService: ExecutorService,
                     runningTaskInfo: WriteRunningTaskInfo): Unit = {

    val dataStoreParams = Map(AtlasDataStore.DATA_STORE_FORMAT -> dataStoreFormat)
    val atlasParams = AtlasDataParams(dataStoreParams)
    //把数据url参数转换为存储和参数
    val (storageName, nSaveParams) = atlasParams.extractUrlParams(saveParams)

    val dataLogName = if (StringUtils.equalsIgnoreCase(dataStoreFormat, GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT)) {
      GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT
    } else {
      saveParams.getDataUrl()
    }
    saveVectorData(atlasDataSet, storageName, dataStoreFormat, nSaveParams, dataLogName,
      saveAtlasDataStore, executorService, runningTaskInfo)
  }

  private def saveVectorData(atlasDataSet: VectorStandaloneDataSet[Envelope, String, SimpleFeature],
                             storageName: AtlasDataName, dataStoreFormat: String, saveParams: Map[String, String],
                             dataLogName: String, saveAtlasDataStore:AtlasDataStore,
                             executorService: ExecutorService, runningTaskInfo: WriteRunningTaskInfo): Unit = {

    val dataStoreParams = Map(AtlasDataStore.DATA_STORE_FORMAT -> dataStoreFormat)
    // As with loading, a caller-supplied store is neither connected nor closed here.
    val atlasDataStore = if(saveAtlasDataStore != null) saveAtlasDataStore
    else AtlasDataHub.getAtlasDataStore(dataStoreParams)

    val atlasFramework = AtlasSystemProperties.getFramework
    if (!AtlasSystemProperties.STANDALONE_FRAMEWORK.equals(atlasFramework)) {
      val msg = "设置的计算框架与当前的计算框架不相同，请检查配置!"
      throw NotEqualException(msg)
    }

    val atlasParams = AtlasDataParams(dataStoreParams)
    val connectParams = atlasParams.extractConnectParams(saveParams)
    val createSchemaParams = atlasParams.extractCreateSchemaParams(saveParams)
    val writeParams = atlasParams.extractWriteParams(saveParams)

    val isAppend = atlasParams.isAppend(saveParams)

    if(saveAtlasDataStore == null) {
      atlasDataStore.connection(connectParams)
    }

    var createSchema = if (isAppend) {
      val readSchemaParams = atlasParams.extractReadParams(saveParams)
      atlasDataStore.getSchema(storageName, atlasDataSet.getAtlasSchema.getDataName(), readSchemaParams)
    } else {
      atlasDataSet.getAtlasSchema
    }
    atlasDataStore.createSchema(createSchema, storageName, createSchemaParams)
    val dao = atlasDataStore.getAtlasDataModelWriteDao(storageName, atlasDataSet.getAtlasSchema,
      createSchema)

    val storageParams = atlasDataStore.getStorageInfo().getStorageParams()
    val daoFactoryParams = atlasDataStore.getStorageInfo().getDaoFactoryParams()
    if (saveAtlasDataStore == null) {
      atlasDataStore.close()
    }

    // This provider is built with the executor and task info, unlike the one in the registry-based
    // save.
    val standaloneProvider = VectorStandaloneProvider(atlasDataSet.getAtlasSchema.asInstanceOf[AtlasVectorSchema],
      executorService, runningTaskInfo)
    // Stays null when saveData throws, so afterSave then receives null metadata.
    var resultMetadata:AtlasResultMetadata = null
    try {
      //保存数据
      resultMetadata = standaloneProvider.saveData(atlasDataSet, dao,
        storageParams ++ daoFactoryParams ++ writeParams)
    } catch {
      case t: Throwable =>
        // Only a non-append write removes the target schema; an append leaves the existing target
        // as it was. A hub-fetched store was closed above, so it is reconnected before
        // deleteSchema and closed again after it.
        if (!isAppend) {
          if(saveAtlasDataStore == null) {
            atlasDataStore.connection(connectParams)
          }
          atlasDataStore.getStorageInfo().deleteSchema(storageName)
          if(saveAtlasDataStore == null) {
            atlasDataStore.close()
          }
        }
        // The original error is rethrown after the cleanup.
        throw t
    } finally {
      // afterSave runs on both success and failure, and its own exceptions are swallowed so they
      // cannot replace the error from saveData.
      try {
        standaloneProvider.afterSave(dao, atlasDataSet, resultMetadata)
      } catch {
        case t: Throwable => //ignore
      }
    }
  }

  //加载数据，按照读入plan数据进行分区
  def transformData(loadDataStoreFormat: String, loadParams: Map[String, String],
                    loadAtlasDataStore: AtlasDataStore,
                    saveDataStoreFormat: String, saveParams: Map[String, String],
                    saveAtlasDataStore: AtlasDataStore,
                    executorService: ExecutorService,
                    runningTaskInfo: RunningTaskInfo): Unit = {
    // Reads straight from the source DAO into the target DAO without registering a dataset; the
    // load side is resolved first, then the save side, then the partitions are copied in parallel.
    val loadDataStoreParams = Map(AtlasDataStore.DATA_STORE_FORMAT -> loadDataStoreFormat)
    val loadAtlasParams = AtlasDataParams(loadDataStoreParams)
    //把数据url参数转换为存储和参数
    val (loadStorageName, nLoadParams) = loadAtlasParams.extractUrlParams(loadParams)

    // A null store argument means the store is fetched from the hub and managed here; a non-null
    // one is used without connecting or closing it.
    val lAtlasDataStore = if(loadAtlasDataStore != null) loadAtlasDataStore
    else AtlasDataHub.getAtlasDataStore(loadDataStoreParams)

    val atlasFramework = AtlasSystemProperties.getFramework
    if (!AtlasSystemProperties.STANDALONE_FRAMEWORK.equals(atlasFramework)) {
      val msg = "设置的计算框架与当前的计算框架不相同，请检查配置!"
      throw NotEqualException(msg)
    }

    val loadConnParams = loadAtlasParams.extractConnectParams(nLoadParams)
    val loadSchemaParams = loadAtlasParams.extractGetSchemaParams(nLoadParams)
    val loadPartParams = loadAtlasParams.extractReadParams(nLoadParams)

    if(loadAtlasDataStore == null) {
      lAtlasDataStore.connection(loadConnParams)
    }

    // The source schema gets a temporary name; that name is also used to look up the target schema
    // when appending.
    val loadAtlasSchema = lAtlasDataStore.getSchema(loadStorageName, AtlasDataName.getTempDataName(), loadSchemaParams)
    val loadDao = lAtlasDataStore.getAtlasDataModelReadDao(loadAtlasSchema, loadPartParams)
    if(loadAtlasDataStore == null) {
      lAtlasDataStore.close()
    }

    //对读取数据进行分区
    var loadQueryParams = loadDao.partition(null, loadPartParams)
    //增加当前任务的id
    val taskInfoMap = Map(DATA_TASK_ID -> UUIDUtils.getUUID())
    // One UUID is generated per call and added to every read partition's map; because it sits on
    // the left of ++, a DATA_TASK_ID already present in a partition's map is kept.
    loadQueryParams = loadQueryParams.map(params => {
      taskInfoMap ++ params
    })

    val saveStoreParams = Map(AtlasDataStore.DATA_STORE_FORMAT -> saveDataStoreFormat)
    val saveAtlasParams = AtlasDataParams(saveStoreParams)
    //把数据url参数转换为存储和参数
    val (saveStorageName, nSaveParams) = saveAtlasParams.extractUrlParams(saveParams)

    val sAtlasDataStore = if(saveAtlasDataStore != null) saveAtlasDataStore
    else AtlasDataHub.getAtlasDataStore(saveStoreParams)

    val saveConnParams = saveAtlasParams.extractConnectParams(nSaveParams)
    val createSchemaParams = saveAtlasParams.extractCreateSchemaParams(nSaveParams)
    val writeParams = saveAtlasParams.extractWriteParams(nSaveParams)

    val isAppend = saveAtlasParams.isAppend(nSaveParams)

    if(saveAtlasDataStore == null) {
      sAtlasDataStore.connection(saveConnParams)
    }

    var saveDao:AtlasDataModelWDao = null
    var resultMetadata:AtlasResultMetadata = null
    // Placeholder dataset with one empty iterator per read partition, so with 4 read partitions it
    // holds 4 empty iterators; it carries only the schema and partition count into
    // saveDao.partition and afterWrite.
    val loadDataset = new VectorStandaloneDataSet[Envelope, String, SimpleFeature](null,
      loadAtlasSchema.asInstanceOf[AtlasVectorSchema], Array.fill(loadQueryParams.length)(Iterator.empty))
    try {
      // Same append rule as in the single-dataset save, applied to the target store and the source
      // schema.
      val createSchema = if (isAppend) {
        val readSchemaParams = saveAtlasParams.extractReadParams(nSaveParams)
        sAtlasDataStore.getSchema(saveStorageName, loadAtlasSchema.getDataName(), readSchemaParams)
      } else {
        loadAtlasSchema
      }
      sAtlasDataStore.createSchema(createSchema, saveStorageName, createSchemaParams)
      saveDao = sAtlasDataStore.getAtlasDataModelWriteDao(saveStorageName, loadAtlasSchema,
        createSchema)

      val storageParams = sAtlasDataStore.getStorageInfo().getStorageParams()
      val daoFactoryParams = sAtlasDataStore.getStorageInfo().getDaoFactoryParams()

      // The latch starts at the partition count and is shared with every runnable and with the
      // task info; await below blocks until it has been counted down that many times.
      val countDownLatch = new CountDownLatch(loadQueryParams.length)
      // Shared by all runnables; any value above zero after the wait turns the whole transfer into
      // an IoException.
      val errorCount = new AtomicInteger(0)

      // Each runnable gets this shared array together with its partitionIndex; the array is later
      // reduced into one metadata.
      val resultMetadatas = new Array[AtlasResultMetadata](loadQueryParams.length)
      val runnables = new Array[TransRunnable[_]](loadQueryParams.length)
      val futures = new Array[java.util.concurrent.Future[_]](loadQueryParams.length)

      // Write partitions are paired with read partitions by index, so this array must have at
      // least as many entries as loadQueryParams, or the lookup below throws.
      var saveDataParams = saveDao.partition(loadDataset,
        storageParams ++ daoFactoryParams ++ writeParams)
      // The write partitions get the same task id as the read partitions, with the same override
      // rule.
      saveDataParams = saveDataParams.map(params => {
        taskInfoMap ++ params
      })

      for (partitionIndex <- loadQueryParams.indices) {
        val loadPartitionParam = loadQueryParams(partitionIndex)
        val savePartitionParam = saveDataParams(partitionIndex)

        // The flag is the negation of isAppend, so each runnable learns whether the target is a
        // fresh schema.
        val transRunnable = TransRunnable(loadDao,
          loadPartitionParam,
          !isAppend, partitionIndex, resultMetadatas,
          saveDao,
          savePartitionParam, countDownLatch, errorCount)

        val future = executorService.submit(transRunnable)

        runnables(partitionIndex) = transRunnable
        futures(partitionIndex) = future
      }
      // Futures, runnables, error counter and latch are handed to the task info only when one is
      // supplied; the short overload passes null.
      if (runningTaskInfo != null)
        RunningTaskInfo.setTaskInfo(runningTaskInfo, futures, runnables, errorCount, countDownLatch)

      //等待任务执行完成
      countDownLatch.await()
      // Checked before the stop flag, so a write error is reported as IoException even if the task
      // was also stopped.
      if (errorCount.get() > 0) {
        throw IoException("写入数据时发生一个或多个错误!")
      }

      // A nonzero waitTask in the process info turns an otherwise finished transfer into
      // CancelOpException.
      if (runningTaskInfo != null &&
          runningTaskInfo.getProcessInfo().waitTask != 0) {
        throw CancelOpException("任务被手动停止!")
      }
      // Merges pairwise from the left: with three partitions the result is (m0 merge m1) merge m2.
      // With no partitions the latch is already open and reduce on the empty array throws, which
      // the catch handles like any other failure.
      resultMetadata = resultMetadatas.reduce(_.merge(_))
    } catch {
      // Non-append transfers delete the target schema.
      case t: Throwable =>
        if (!isAppend) {
          sAtlasDataStore.getStorageInfo().deleteSchema(saveStorageName)
        }
        throw t
    } finally {
      // The finish flag is set on every exit path, success or failure.
      if(runningTaskInfo != null) {
        runningTaskInfo.setFinish(true)
      }
      try {
        // afterWrite runs only when the merge finished, and any exception it throws is ignored so
        // it cannot hide the error being rethrown.
        if(saveDao != null && resultMetadata != null) {
          saveDao.afterWrite(loadDataset, resultMetadata)
        }
      } catch {
        case t: Throwable => //ignore
      }
      // A hub-fetched target store is closed on every exit path.
      if (saveAtlasDataStore == null) {
        sAtlasDataStore.close()
      }
    }
  }


  /**
   * Convenience overload: both stores come from the hub and are managed inside, the partitions run
   * on a pool made here and shut down afterwards, and the task info is passed as null.
   */
  def transformData(loadDataStoreFormat: String, loadParams: Map[String, String],
                    saveDataStoreFormat: String, saveParams: Map[String, String]): Unit = {
    val executorService = java.util.concurrent.Executors.newFixedThreadPool(Runtime.getRuntime.availableProcessors())
    try transformData(loadDataStoreFormat, loadParams, null,
      saveDataStoreFormat, saveParams, null,
      executorService, null)
    finally executorService.shutdown()
  }
}
