/*
 * Tracks a batch of write runnables and their futures so that their progress can be queried and
 * the batch cancelled. The instance starts empty, and the companion's setTaskInfo later fills in
 * the futures, runnables, shared error counter and latch. Until then stopTask returns false,
 * getProcessInfo returns all zeros and isStart returns false. The finish flag is separate from the
 * runnables' own state and changes only through setFinish.
 */
package com.garralin.atlas.dataset.vector.standalone.runnable

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{CountDownLatch, Future}

import com.garralin.atlas.common.log.LazyLogging

/**
 * 运行中的任务数据
 *
 */
class WriteRunningTaskInfo extends LazyLogging {
  private var countDownLatch: CountDownLatch = _
  private var futures: Array[Future[_]] = _
  private var runnables: Array[WriteRunnable[_]] = _
  private var errorCount: AtomicInteger = _
  private var finish: Boolean = false

  /**
   * 停止任务
   *
   */
  def stopTask(): Boolean = {
    // The futures and runnables are only filled in by setTaskInfo, so a stop request that arrives
    // earlier changes nothing and reports failure.
    if (futures == null || runnables == null) {
      logger.warn("任务还未完成初始化！")
      false
    }
    else {
      // Passing true interrupts any runnable that is already running, not just those still queued.
      // cancel answers true only once, so a second stop counts nothing down again.
      val cancelled = futures.map(future => {
        future.cancel(true)
      })

      //对于未启动的任务，countDownLatch直接countDown
      runnables.indices.foreach(i => {
        if (cancelled(i) && !runnables(i).isStart) {
          countDownLatch.countDown()
        }
      })
      true
    }
  }

  /**
   * 获取写入数据信息
   *
   */
  def getProcessInfo(): ProcessInfo = {
    if (futures == null || runnables == null || errorCount == null) {
      ProcessInfo(0, 0, 0, 0, 0)
    } else {
      // The values are, in order: started but unfinished, finished, errors, never started, and
      // total. For example, with 5 runnables where 2 have started and 1 has finished, this gives
      // 1, 1, errors, 3, 5.
      ProcessInfo(
        runnables.count(ra => ra.isStart && !ra.isFinish),
        runnables.count(_.isFinish),
        errorCount.get(),
        runnables.length - runnables.count(_.isStart),
        runnables.length
      )
    }
  }

  /**
   * 是否已经启动
   *
   */
  def isStart(): Boolean = {
    if (futures == null || runnables == null || errorCount == null) {
      false
    } else {
      // This is true once any single runnable has begun, even if the rest are still queued.
      runnables.exists(_.isStart)
    }
  }

  /**
   * 修改是否完成
   *
   */
  private[atlas] def setFinish(finish: Boolean): Unit = {
    // This flag is not updated by stopTask or by the runnables, so a caller must set it
    // explicitly.
    this.finish = finish
  }

  /**
   * 是否结束
   *
   */
  def isFinish() : Boolean = {
    finish
  }
}

object WriteRunningTaskInfo {

  def apply(): WriteRunningTaskInfo = {
    new WriteRunningTaskInfo
  }

  /**
   * 设置运行中的任务信息
   *
   */
  def setTaskInfo(runningTaskInfo: WriteRunningTaskInfo,
                  futures: Array[Future[_]],
                  runnables: Array[WriteRunnable[_]],
                  errorCount: AtomicInteger,
                  countDownLatch: CountDownLatch): WriteRunningTaskInfo = {
    // The fields are assigned directly, with no checks, and the same instance is returned so the
    // call can be chained.
    runningTaskInfo.futures = futures
    runningTaskInfo.runnables = runnables
    runningTaskInfo.errorCount = errorCount
    runningTaskInfo.countDownLatch = countDownLatch
    runningTaskInfo
  }
}
