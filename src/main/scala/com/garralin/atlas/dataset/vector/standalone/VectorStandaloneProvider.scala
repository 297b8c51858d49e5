/*
 * Reads and writes vector data sets held in a single process. On read, provideData gets the
 * partitions from the read DAO, tags every one with a single task id and wraps each in an iterator
 * that opens its query only when first used. It then attaches the schema's count and range as
 * statistics. On write, saveData submits one WriteRunnable per write partition to a thread pool,
 * waits for all of them, then merges their metadata. saveData and afterSave share the pool fields,
 * so afterSave must follow saveData to shut down a pool that saveData created.
 */
package com.garralin.atlas.dataset.vector.standalone

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{CountDownLatch, ExecutorService, Executors}

import com.garralin.atlas.common.config.AtlasSystemProperties._
import com.garralin.atlas.common.error.{CancelOpException, IoException}
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.common.utils.UUIDUtils
import com.garralin.atlas.common.`with`.WithTargetClass
import com.garralin.atlas.data.common.data.{AtlasDataModelDao, AtlasDataModelRDao, AtlasDataModelWDao}
import com.garralin.atlas.data.common.dataset.{AtlasDataSet, AtlasDataSetProvider, AtlasResultMetadata, AtlasStatistic}
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.vector.common.feature.sft._
import com.garralin.atlas.data.vector.common.jts.JTSUtils
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.dataset.vector.standalone.runnable.{WriteRunnable, WriteRunningTaskInfo}
import com.garralin.atlas.dataset.vector.statistic.{AtlasVectorResultMetadata, AtlasVectorStatistic}
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorStatistic.RichAtlasVectorStatistic
import com.garralin.atlas.index.common.AtlasIndex
import org.geotools.filter.LiteralExpressionImpl
import org.geotools.filter.spatial.ContainsImpl
import org.locationtech.geomesa.filter.expression.{FastComparisonOperator, FastPropertyName}

import scala.reflect.ClassTag

/**
 * A null executor makes saveData create its own pool. A null runningTaskInfo skips task
 * registration and the cancellation check.
 */
class VectorStandaloneProvider(var schema: AtlasVectorSchema,
                               threadPoolExecutor: ExecutorService = null,
                               runningTaskInfo: WriteRunningTaskInfo = null) extends AtlasDataSetProvider with LazyLogging{


  /**
   * Kept after saveData returns so that afterSave can find the pool and shut it down.
   */
  var saveThreadPoolExecutor: ExecutorService = null
  /**
   * True only when saveData built the pool itself, so a caller-supplied executor is never shut
   * down here.
   */
  var isNewExecutor: Boolean = false

  override def provideData[Q, R, T: ClassTag](atlasIndex: AtlasIndex[Q, R], atlasDataModelRDao: AtlasDataModelRDao, params: Map[String, String]): VectorStandaloneDataSet[Q, R, T] = {
    var queryParams = atlasDataModelRDao.partition(atlasIndex, params)
    // One id is shared by every partition of this read; because Map ++ lets the right side win, a
    // partition's own id key would replace it.
    val taskInfoMap = Map[String, String](AtlasDataModelDao.DATA_TASK_ID -> UUIDUtils.getUUID)
    queryParams = queryParams.map(queryParam => {
      taskInfoMap ++ queryParam
    })

    val results = queryParams.map(queryParam => {
      new Iterator[T] {
        /**
         * 内部的iterator
         */
        private var innerIterator: Iterator[T] = null

        // The DAO query runs only on the first hasNext call, so a partition that is never consumed
        // never opens its query.
        override def hasNext: Boolean = {
          if (innerIterator == null) {
            innerIterator = atlasDataModelRDao.query[Q, R, T](null, queryParam)
          }
          innerIterator.hasNext
        }

        override def next(): T = innerIterator.next()
      }
    })

    val standaloneDataSet = VectorStandaloneDataSet(atlasIndex, schema, results)
    // The count is stored as an upper-bound comparison; for example, a count of 100 gives
    // COUNT_KEY <= 100.
    if (schema.getCount.isDefined) {
      standaloneDataSet.putStatistic(AtlasStatistic.COUNT,
        FastComparisonOperator.lessThanOrEqual(
          new FastPropertyName.FastPropertyNameAttribute(AtlasStatistic.COUNT_KEY, -1),
          new LiteralExpressionImpl(schema.getCount.get)))
    }

    // The range is stored as Contains(range literal, geometry attribute at its schema index).
    if (schema.getRange.isDefined) {
      val geomField = schema.getGeomField
      val geomIndex = schema.indexOf(geomField)
      standaloneDataSet.putStatistic(AtlasVectorStatistic.RANGE,
        new ContainsImpl(new LiteralExpressionImpl(schema.getRange.get),
          new FastPropertyName.FastPropertyNameAttribute(geomField, geomIndex)))
    }

    standaloneDataSet
  }

  override def saveData[Q, R, T: ClassTag](dataSet: AtlasDataSet[Q, R, T], atlasDataModelWDao: AtlasDataModelWDao, params: Map[String, String]): AtlasResultMetadata = {
    // A supplied executor always wins; otherwise a pool that was created earlier and is still held
    // gets reused.
    if (threadPoolExecutor != null)
      saveThreadPoolExecutor = threadPoolExecutor

    if (saveThreadPoolExecutor == null) {
      isNewExecutor = true
      // Pool size comes from the atlas.standalone.executors property and falls back to the core
      // count; for example, 8 cores give 8 threads.
      saveThreadPoolExecutor = Executors.newFixedThreadPool(SystemProperty(VectorStandaloneProvider.EXECUTORS).toInt.getOrElse(Runtime.getRuntime.availableProcessors()))
    }

    WithTargetClass[VectorStandaloneDataSet[Q, R, T]].apply(dataSet, (standaloneDataSet: VectorStandaloneDataSet[Q, R, T]) => {
      val taskInfoMap = Map[String, String](AtlasDataModelDao.DATA_TASK_ID -> UUIDUtils.getUUID)
      //如果参数中设置了追加（AtlasStorageInfo.STORAGE_IS_APPEND=true）,则不是覆盖模式
      val isOverwrite = !params.getOrElse(AtlasStorageInfo.STORAGE_IS_APPEND, "false").toBoolean
      val partitionParams = atlasDataModelWDao.partition(standaloneDataSet, params).map(partitionParam => {
        taskInfoMap ++ partitionParam
      })

      // This latch and the shared error counter go to every runnable; await below returns only
      // when the latch reaches zero.
      val countDownLatch = new CountDownLatch(partitionParams.length)
      val errorCount = new AtomicInteger(0)
      // Temp data takes precedence over the original data; every runnable gets the whole array
      // together with its own partition index.
      val tempData = (if (standaloneDataSet.getTempData != null) {
        standaloneDataSet.getTempData
      } else {
        standaloneDataSet.getAtlasData
      }).asInstanceOf[Array[Iterator[T]]]
      // Each runnable gets its partition index for its slot in this shared array.
      val resultMetadata = new Array[AtlasResultMetadata](partitionParams.length)
      val runnables = new Array[WriteRunnable[_]](partitionParams.length)
      val futures = new Array[java.util.concurrent.Future[_]](partitionParams.length)
      partitionParams.indices.foreach(partitionIndex => {
        val partitionParam = partitionParams(partitionIndex)
        val writeRunnable = WriteRunnable[T](isOverwrite, partitionIndex, resultMetadata,
          atlasDataModelWDao, partitionParam, tempData, countDownLatch, errorCount)
        val future: java.util.concurrent.Future[_] = saveThreadPoolExecutor.submit(writeRunnable)
        runnables(partitionIndex) = writeRunnable
        futures(partitionIndex) = future
      })

      // Registering the futures, runnables, counter and latch exposes the running write to outside
      // code.
      if(runningTaskInfo != null){
        WriteRunningTaskInfo.setTaskInfo(runningTaskInfo, futures, runnables, errorCount, countDownLatch)
      }

      // Write errors are checked before cancellation, so a failed and stopped task reports an
      // IoException.
      countDownLatch.await()
      if (errorCount.get > 0) {
        throw IoException("写入数据时发生一个或多个错误!")
      }
      if(runningTaskInfo != null
        && runningTaskInfo.getProcessInfo().waitTask != 0){
        throw CancelOpException("任务被手动停止!")
      }
      // Folds left to right; for example, three partitions give m1.merge(m2).merge(m3).
      resultMetadata.reduce((resultMetadata1, resultMetadata2) => {
        resultMetadata1.merge(resultMetadata2)
      })
    })
  }

  override def afterSave[Q, R, T: ClassTag](atlasDataModelWDao: AtlasDataModelWDao, dataSet: AtlasDataSet[Q, R, T], resultMetadata: AtlasResultMetadata): Unit = {
    if (atlasDataModelWDao != null) {
      atlasDataModelWDao.afterWrite(dataSet, resultMetadata)
    }

    // Only a pool created by saveData is shut down; the reset lets the next saveData build a fresh
    // one.
    if(isNewExecutor){
      //关闭线程池
      if(saveThreadPoolExecutor != null){
        if(!saveThreadPoolExecutor.isShutdown){
          saveThreadPoolExecutor.shutdownNow()
        }
        saveThreadPoolExecutor = null
        isNewExecutor = false
      }
    }

    dataSet match {
      case statistic: AtlasVectorStatistic => {
        val envelope = resultMetadata.asInstanceOf[AtlasVectorResultMetadata].envelope
        // The range is set under "shape" only for a non-null, non-empty envelope, while the count
        // is always set.
        if (envelope != null && !envelope.isNull) {
          val geometry = JTSUtils.toGeometry(envelope)
          statistic.setRangeStat("shape", geometry)
        }
        statistic.setCountStat(resultMetadata.asInstanceOf[AtlasVectorResultMetadata].count)
      }
      case _ =>
    }
  }

  /**
   * Forwards to the DAO only when one is given.
   */
  override def afterRead(atlasDataModelRDao: AtlasDataModelRDao): Unit = {
    if (atlasDataModelRDao != null) {
      atlasDataModelRDao.afterRead()
    }
  }
}

object VectorStandaloneProvider{

  /**
   * System property key read by saveData to size the pool it creates.
   */
  val EXECUTORS = "atlas.standalone.executors"

  def apply(schema: AtlasVectorSchema): VectorStandaloneProvider = new VectorStandaloneProvider(schema)

  /**
   * Passes a shared executor and task info through, so afterSave leaves that executor running.
   */
  def apply(schema: AtlasVectorSchema, executorService: ExecutorService, runningTaskInfo: WriteRunningTaskInfo): VectorStandaloneProvider = new VectorStandaloneProvider(schema, executorService, runningTaskInfo)
}
