/*
 * Reports on and controls the progress of a batch of TransRunnable tasks. An instance starts empty
 * and is filled in by RunningTaskInfo.setTaskInfo. Until then getProcessInfo returns all zeros,
 * isStart returns false, and stopTask logs a warning and returns false. Counts come from each
 * runnable's start and finish flags plus a shared error counter, while the finish flag is set
 * separately through setFinish.
 */
package com.garralin.atlas.dataset.vector.standalone.runnable

import com.garralin.atlas.common.log.LazyLogging

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{CountDownLatch, Future}

case class ProcessInfo(runningTask:Int, finishTask:Int, faildTask:Int, waitTask:Int, totalTask:Int)

class RunningTaskInfo extends LazyLogging {
  private var countDownLatch: CountDownLatch = null
  private var futures:Array[Future[_]] = null
  private var runnables: Array[TransRunnable[_]] = null
  private var errorCount: AtomicInteger = null
  private var finish = false

  def stopTask():Boolean = {
    if(futures == null || runnables == null){
      logger.warn("任务还未完成初始化！")
      false
    }else{
      // Passing true lets tasks that are already running be interrupted. Runnables that never
      // started are then released from the latch in the loop below, once: cancel answers true
      // only the first time.
      val cancelled = futures.map(future=>future.cancel(true))
      //让等待结束的倒数门栓数字不停减1
      runnables.indices.foreach(i => {
        if(cancelled(i) && !runnables(i).isStart){
          countDownLatch.countDown()
        }
      })
      true
    }
  }

  def getProcessInfo(): ProcessInfo = {
    if(futures == null || runnables == null || errorCount == null)
      ProcessInfo(0, 0, 0, 0, 0)
    else
      // With 5 runnables, of which 3 started and 1 finished, this gives running 2, finished 1,
      // waiting 2 and total 5.
      ProcessInfo(runnables.count(ra => ra.isStart && !ra.isFinish),
        runnables.count(_.isFinish), errorCount.get(),
        runnables.length-runnables.count(_.isStart),
        runnables.length)
  }

  def isStart():Boolean = {
    if(futures == null || runnables == null || errorCount == null)
      false
    else
      runnables.exists(_.isStart)
  }

  private[atlas] def setFinish(finish:Boolean): Unit = {
    this.finish = finish
  }

  def isFinish()= finish
}

object RunningTaskInfo {
  def apply(): RunningTaskInfo = new RunningTaskInfo()

  def setTaskInfo(runningTaskInfo: RunningTaskInfo, futures:Array[Future[_]],runnables: Array[TransRunnable[_]],errorCount:AtomicInteger,countDownLatch: CountDownLatch):RunningTaskInfo ={
    runningTaskInfo.futures = futures
    runningTaskInfo.runnables = runnables
    runningTaskInfo.errorCount = errorCount
    runningTaskInfo.countDownLatch = countDownLatch
    runningTaskInfo
  }
}
