/*
 * Copies one partition of data from a source to a target. The reader's query result, built from
 * loadParams, is passed to the writer. The writer either creates or appends, and the returned
 * metadata goes into the caller's shared resultMetas array at slot partitionIndex. Every run
 * counts the latch down exactly once, whatever the outcome, and every failure increments the
 * shared errorCount. A coordinator can therefore await the latch, check errorCount, and only then
 * read resultMetas.
 */
package com.garralin.atlas.dataset.vector.standalone.runnable

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

import com.garralin.atlas.common.error.{GSparkException, UnCatchException}
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao}
import com.garralin.atlas.data.common.dataset.AtlasResultMetadata
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorResultMetadata
import org.apache.commons.lang3.exception.ExceptionUtils

/**
 * 分区写入线程
 * @param atlasDataModelRDao 数据源读取接口
 * @param loadParams 加载参数
 * @param isOverwrite 是否覆盖
 * @param partitionIndex 当前分区号
 * @param resultMetas 统计信息列表
 * @param atlasDataModelWDao 写入接口
 * @param partitionParam 分区参数
 * @param countDownLatch 计数器
 */
class TransRunnable[T](
                        atlasDataModelRDao: AtlasDataModelRDao,
                        loadParams: Map[String, String],
                        isOverwrite: Boolean,
                        partitionIndex: Int,
                        resultMetas: Array[AtlasResultMetadata],
                        atlasDataModelWDao: AtlasDataModelWDao,
                        partitionParam: Map[String, String],

                        countDownLatch: CountDownLatch,
                        errorCount: AtomicInteger
                      ) extends Runnable with LazyLogging{
  /**
   * Progress markers that run sets. isStart becomes true on entry and isFinish becomes true in the
   * finally block, even after a failure. costTime stays -1 unless the write returned.
   */
  @volatile var isStart: Boolean = false
  @volatile var isFinish: Boolean = false
  var costTime: Long = -1

  override def run(): Unit = {
    isStart = true

    try{
      val startTime = System.currentTimeMillis()
      val dataIterator = atlasDataModelRDao.query(null, loadParams)

      // Each runnable must own a distinct partitionIndex smaller than the array length, because
      // all of them write into the same array.
      if(isOverwrite) {
        resultMetas(partitionIndex) = atlasDataModelWDao.writeCreate(dataIterator, partitionParam)
      }else {
        resultMetas(partitionIndex) = atlasDataModelWDao.writeAppend(dataIterator, partitionParam)
      }

      val endTime = System.currentTimeMillis()
      costTime = endTime - startTime

      // Only AtlasVectorResultMetadata carries a row count, so any other metadata type prints a
      // count of 0.
      var count: Long = 0
      resultMetas(partitionIndex) match {
        case resultMetadata:AtlasVectorResultMetadata=>count = resultMetadata.count
        case _ =>
      }
      // Integer division truncates the time: 2500 ms prints as 2s, and anything under 1000 ms
      // prints as 0s.
      println(s"写入行数：$count, 时间为：${costTime / 1000}s")
    }catch{
      // An interrupt is counted and logged but not rethrown. run then returns normally, and slot
      // partitionIndex keeps whatever it held before.
      case _: InterruptedException =>
        errorCount.incrementAndGet()
        logger.error(s"停止当前线程")
      // A GSparkException is rethrown unchanged, while any other Throwable is wrapped in
      // UnCatchException around its root cause.
      case ex:GSparkException =>
        errorCount.incrementAndGet()
        logger.error("写入数据失败! 错误原因:", ExceptionUtils.getRootCause(ex))
        throw ex
      case ex:Throwable =>
        errorCount.incrementAndGet()
        logger.error("写入数据失败! 错误原因:", ExceptionUtils.getRootCause(ex))
        throw new UnCatchException("写入数据失败!", ExceptionUtils.getRootCause(ex))
    } finally {
      // A null latch is tolerated for callers that do not wait.
      isFinish = true
      if (countDownLatch != null) countDownLatch.countDown()
    }
  }
}

object TransRunnable {
  /**
   * Only forwards its arguments to the constructor. T appears in no parameter, so unless it is
   * given explicitly it is inferred as Nothing.
   */
  def apply[T](
                atlasDataModelRDao: AtlasDataModelRDao,
                loadParams: Map[String, String],
                isOverwrite: Boolean,
                partitionIndex: Int,
                resultMetas: Array[AtlasResultMetadata],
                atlasDataModelWDao: AtlasDataModelWDao,
                partitionParam: Map[String, String],

                countDownLatch: CountDownLatch,
                errorCount: AtomicInteger): TransRunnable[T] =
    new TransRunnable(atlasDataModelRDao, loadParams, isOverwrite, partitionIndex,
      resultMetas, atlasDataModelWDao, partitionParam, countDownLatch, errorCount)
}
