/*
 * Writes one already split partition of in-memory data to a target. partitionParam supplies a
 * partition id, which picks one iterator out of partitionedData. That iterator goes to writeCreate
 * or writeAppend, and the resulting metadata lands in the shared resultMetas slot partitionIndex.
 * Any failure increments the shared errorCount, and the latch is counted down once per run in
 * every case. A waiting coordinator can then check errorCount before trusting the array.
 */
package com.garralin.atlas.dataset.vector.standalone.runnable

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

import com.garralin.atlas.common.error.{GSparkException, NotFoundException, UnCatchException}
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.data.AtlasDataModelWDao
import com.garralin.atlas.data.common.dataset.AtlasResultMetadata
import com.garralin.atlas.dataset.vector.common.AtlasVectorDataSet.{DATASET_PARTITION_ID, RichAtlasVectorDataSetParams}
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorResultMetadata
import org.apache.commons.lang3.exception.ExceptionUtils

/**
 * 分区写入线程
 * @param isOverwrite 是否覆盖
 * @param partitionIndex 当前分区号
 * @param resultMetas 统计信息列表
 * @param atlasDataModelWDao 写入接口
 * @param partitionParam 分区参数
 * @param partitionedData 分好区的数据
 * @param countDownLatch 计数器
 */
class WriteRunnable[T](
                   isOverwrite: Boolean,
                   partitionIndex: Int,
                   resultMetas: Array[AtlasResultMetadata],
                   atlasDataModelWDao: AtlasDataModelWDao,
                   partitionParam: Map[String, String],
                   partitionedData: Seq[Iterator[T]],

                   countDownLatch: CountDownLatch,
                   errorCount: AtomicInteger
                 ) extends Runnable with LazyLogging{
  /**
   * isFinish is set even on failure, and costTime remains -1 unless the write returned.
   */
  @volatile var isStart: Boolean = false
  @volatile var isFinish: Boolean = false
  var costTime: Long = -1

  override def run(): Unit = {
    isStart = true

    try{
      val startTime = System.currentTimeMillis()
      // The id chooses the data while partitionIndex chooses the result slot, so the two may
      // differ. A missing id throws NotFoundException, and a non-numeric one fails inside toInt.
      // Both failures land in the catch below and are counted.
      val partitionId = partitionParam.getPartitionId.getOrElse({
        throw new NotFoundException(s"未找到${DATASET_PARTITION_ID}变量")
      }).toInt

      // An id of "3" takes partitionedData(3). An id at or beyond the sequence length throws, and
      // the Throwable branch wraps that in UnCatchException.
      val dataIterator = partitionedData(partitionId)

      // In either branch, partitionIndex must be unique per runnable and smaller than the array
      // length.
      if(isOverwrite) {
        resultMetas(partitionIndex) = atlasDataModelWDao.writeCreate(dataIterator, partitionParam)
      }else {
        resultMetas(partitionIndex) = atlasDataModelWDao.writeAppend(dataIterator, partitionParam)
      }

      val endTime = System.currentTimeMillis()
      costTime = endTime - startTime

      var count: Long = 0
      // Any metadata other than AtlasVectorResultMetadata leaves the printed count at 0.
      resultMetas(partitionIndex) match {
        case resultMetadata:AtlasVectorResultMetadata=>count = resultMetadata.count
        case _ =>
      }
      // A cost of 1999 ms prints as 1s because the division truncates.
      println(s"写入行数：$count, 时间为：${costTime / 1000}s")
    }catch{
      // Not rethrown, so run returns quietly and only errorCount records the interrupt.
      case _: InterruptedException =>
        errorCount.incrementAndGet()
        logger.error(s"停止当前线程")
      // GSparkException propagates unchanged, and any other Throwable is replaced by
      // UnCatchException carrying the root cause.
      case ex:GSparkException =>
        errorCount.incrementAndGet()
        logger.error("写入数据失败! 错误原因:", ExceptionUtils.getRootCause(ex))
        throw ex
      case ex:Throwable =>
        errorCount.incrementAndGet()
        logger.error("写入数据失败! 错误原因:", ExceptionUtils.getRootCause(ex))
        throw new UnCatchException("写入数据失败!", ExceptionUtils.getRootCause(ex))
    } finally {
      // The latch is released on every path, so a waiting thread is never left blocked by a failed
      // write.
      isFinish = true
      if (countDownLatch != null) countDownLatch.countDown()
    }
  }
}

object WriteRunnable {
  /**
   * Builds the runnable with its arguments unchanged. Here T is tied to partitionedData, so it can
   * be inferred.
   */
  def apply[T](
              isOverwrite: Boolean,
              partitionIndex: Int,
              resultMetas: Array[AtlasResultMetadata],
              atlasDataModelWDao: AtlasDataModelWDao,
              partitionParam: Map[String, String],
              partitionedData: Seq[Iterator[T]],

              countDownLatch: CountDownLatch,
              errorCount: AtomicInteger): WriteRunnable[T] =
    new WriteRunnable[T](isOverwrite, partitionIndex, resultMetas,
      atlasDataModelWDao, partitionParam, partitionedData, countDownLatch, errorCount)
}
