/*
 * Ties a DataManager to an in-memory storage and accepts only configurations that select the
 * memory type. Subclasses add their own check through _canProcess.
 */
package com.garralin.atlas.dataset.common.manager.impl

import com.garralin.atlas.dataset.common.manager.{DataManager, DataManagerStorage}

abstract class MemoryDataManager extends DataManager {
  /**
   * One storage instance is built per manager at construction, and getDataManagerStorage always
   * hands back this same one.
   */
  val managerStorage = MemoryDataManagerStorage()

  /**
   * 获取数据管理器的持久化接口
   *
   * @return 管理器持久化保存的实例
   */
  override protected def getDataManagerStorage: DataManagerStorage = managerStorage

  override def canProcess(canParams: Map[String, String]): Boolean = {
    // A config value of "memory" with a true _canProcess gives true. A missing or different value
    // gives false without ever calling _canProcess.
    canParams.get(DataManager.DATA_MANAGER_CONFIG).exists(x =>  MemoryDataManager.MEMORY_TYPE == x) && _canProcess(canParams)
  }

  def _canProcess(canParams: Map[String, String]): Boolean
}

object MemoryDataManager{
  val MEMORY_TYPE = "memory"
}
