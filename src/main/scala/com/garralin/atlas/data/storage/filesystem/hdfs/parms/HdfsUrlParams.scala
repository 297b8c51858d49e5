/*
 * Splits an hdfs URI into a data name and the directory holding it, and claims the hdfs format for
 * this parser. The last path segment becomes the local name, its parent the namespace and the
 * grandparent the storage path. A segment equal to AtlasDataParams.DATA_PATTERN is replaced by an
 * empty string.
 */
package com.garralin.atlas.data.storage.filesystem.hdfs.parms

import com.garralin.atlas.common.error.ParamException
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.storage.AtlasDataParams
import com.garralin.atlas.data.storage.filesystem.hdfs.storage.HdfsStorageInfo
import com.garralin.atlas.data.storage.filesystem.params.UrlParams
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.fs.Path

/**
 * hdfs协议存储
 */
class HdfsUrlParams extends UrlParams {
  override def extractUrlParams(uri: String): (AtlasDataName, String) = {
    // hdfs://host:port/namspace/storeName
    val currentFile = new Path(uri)
    var localName = currentFile.getName
    if (AtlasDataParams.DATA_PATTERN.equals(localName)) {
      localName = ""
    }
    var (nameSpace, storagePath) = ("", "")

    val parentFile = currentFile.getParent
    // A URI with no parent path is rejected with a ParamException.
    if (parentFile == null) {
      val message = s"不支持当前输入的数据uri, uri数据路径至少存在1级!"
      throw ParamException(message)
    } else {
      nameSpace = parentFile.getName
      storagePath = parentFile.toString
    }

    if (StringUtils.isNotBlank(nameSpace)) {
      if (AtlasDataParams.DATA_PATTERN.equals(nameSpace)) {
        nameSpace = ""
      }

      storagePath = parentFile.getParent.toString
    } else {
      nameSpace = ""
    }

    (AtlasDataName(nameSpace, localName), storagePath)
  }

  /**
   * The match ignores case, so both HDFS and hdfs are accepted.
   */
  override def canProcess(format: String): Boolean = HdfsStorageInfo.STORAGE_NAME.equalsIgnoreCase(format)
}
