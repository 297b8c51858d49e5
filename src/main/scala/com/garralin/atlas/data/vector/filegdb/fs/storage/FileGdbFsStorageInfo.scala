/*
 * File Geodatabase storage on the local disk. _canProcess accepts the "fs" storage format and keeps
 * the connection parameters, with the storage root under the key the file-system helpers read;
 * GDAL is handed absolute paths.
 */
package com.garralin.atlas.data.vector.filegdb.fs.storage

import java.io.File

import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.filegdb.storage.common.FileGdbStorageInfo

/**
 * filegdb本地文件存储
 */
class FileGdbFsStorageInfo extends FileGdbStorageInfo[File] with FsStorageInfo {

  override protected def _getCompletePath(path: String): String = new File(path).getAbsolutePath

  override protected def _connection(): Unit = {}

  override def _canProcess(params: Map[String, String]): Boolean = {
    val canProcess = params.get(AtlasStorageInfo.STORAGE_FORMAT).exists(FsStorageInfo.STORAGE_NAME.equalsIgnoreCase) &&
      params.contains(AtlasStorageInfo.STORAGE_PATH)
    if (canProcess) {
      storageParams = params + (FileSystemStorageInfo.STORAGE_PATH -> params(AtlasStorageInfo.STORAGE_PATH))
    }
    canProcess
  }

  override def _getDaoFactoryParams: Map[String, String] =
    Map(AtlasStorageInfo.STORAGE_FORMAT -> FsStorageInfo.STORAGE_NAME)

  override def close(): Unit = {}
}
