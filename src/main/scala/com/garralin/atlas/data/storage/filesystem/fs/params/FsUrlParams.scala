/*
 * Splits a local data path into a namespace, a local name and a storage root directory, for the
 * storage format named "fs".
 */
package com.garralin.atlas.data.storage.filesystem.fs.params

import java.io.File

import com.garralin.atlas.common.error.ParamException
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.storage.AtlasDataParams
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.storage.filesystem.params.UrlParams
import org.apache.commons.lang3.StringUtils

/**
 * 本地文件存储
 */
class FsUrlParams extends UrlParams {

  /**
   * 解析数据访问uri中的本地参数
   *
   * @param uri 数据访问路径
   * @return 数据名称①、数据根目录②
   */
  override def extractUrlParams(uri: String): (AtlasDataName, String) = {
    // For "/data/ns/layer" this yields name "layer", namespace "ns" and storage path "/data"; a
    // name or namespace equal to the data wildcard becomes empty.
    val currentFile = new File(uri)

    var localName = currentFile.getName
    //local是数据通配符时置空
    if (AtlasDataParams.DATA_PATTERN.equals(localName))
      localName = ""

    var nameSpace: String = ""
    val parentFile = currentFile.getParentFile
    var storagePath = ""
    // A bare name such as "layer" has no parent and is rejected with a ParamException.
    if (parentFile != null) {
      nameSpace = parentFile.getName
      storagePath = parentFile.getPath
      // For "/layer" the parent "/" has an empty name, so the namespace stays empty and "/" itself
      // is the storage path.
      if (StringUtils.isNotBlank(nameSpace)) {
        //namespace是数据通配符时置空
        if (AtlasDataParams.DATA_PATTERN.equals(nameSpace))
          nameSpace = ""

        storagePath = parentFile.getParent
      }
      else
        nameSpace = ""
    }
    else
      throw ParamException("不支持当前输入的数据uri, uri数据路径至少存在1级!")

    (AtlasDataName(nameSpace, localName), storagePath)
  }

  /**
   * The format is matched without regard to case, so "FS" is also accepted.
   */
  override def canProcess(format: String): Boolean = FsStorageInfo.STORAGE_NAME.equalsIgnoreCase(format)
}
