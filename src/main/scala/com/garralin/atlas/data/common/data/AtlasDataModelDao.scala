/*
 * Marker trait shared by the read and write DAOs, plus the connection-parameter keys they use.
 */
package com.garralin.atlas.data.common.data

/**
 * @note AtlasDataDao提供数据文件IO的基本接口
 */
trait AtlasDataModelDao

object AtlasDataModelDao {
  //连接参数中任务ID，用于生成显示进度
  val DATA_TASK_ID = "atlas.data.io.task.id"
  //读取数据是否已被缓存
  val IS_CACHED = "atlas.data.io.is.cached"
}
