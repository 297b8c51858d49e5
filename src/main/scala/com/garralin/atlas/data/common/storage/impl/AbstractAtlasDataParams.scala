/*
 * Supplies parameter classes with a shared reader for the append flag, which is taken from the
 * STORAGE_IS_APPEND entry of a string map.
 */
package com.garralin.atlas.data.common.storage.impl

import com.garralin.atlas.data.common.storage.AtlasDataParams
import com.garralin.atlas.data.common.storage.AtlasStorageInfo.STORAGE_IS_APPEND
import scala.collection.JavaConversions._

/**
 * 参数项基类
 */
abstract class AbstractAtlasDataParams extends AtlasDataParams {

  /**
   * 获取是否追加参数
   *
   * @param params
   * @return
   */
  override def isAppend(params: Map[String, String]): Boolean = {
    // A missing key counts as false, and any text other than true or false (in any letter case)
    // makes toBoolean throw.
    params.getOrElse(STORAGE_IS_APPEND, "false").toBoolean
  }
}
