/*
 * Shapefile storage on the local disk. _canProcess accepts the "fs" storage format and keeps the
 * connection parameters, with the storage root under the key the file-system helpers read.
 */
package com.garralin.atlas.data.vector.shapefile.fs.storage

import java.io.File

import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.shapefile.storage.common.ShapeFileStorageInfo

/**
 * shapefile本地文件存储
 */
class ShapeFileFsStorageInfo extends ShapeFileStorageInfo[File] with FsStorageInfo {

  override def _connection(): Unit = {}

  override def _canProcess(params: Map[String, String]): Boolean = {
    val canProcess = params.get(AtlasStorageInfo.STORAGE_FORMAT).exists(FsStorageInfo.STORAGE_NAME.equalsIgnoreCase) &&
      params.contains(AtlasStorageInfo.STORAGE_PATH)
    if (canProcess) {
      storageParams = params + (FileSystemStorageInfo.STORAGE_PATH -> params(AtlasStorageInfo.STORAGE_PATH))
    }
    canProcess
  }

  override def _getDaoFactoryParams(): Map[String, String] =
    Map(AtlasStorageInfo.STORAGE_FORMAT -> FsStorageInfo.STORAGE_NAME)

  override def close(): Unit = {}
}
