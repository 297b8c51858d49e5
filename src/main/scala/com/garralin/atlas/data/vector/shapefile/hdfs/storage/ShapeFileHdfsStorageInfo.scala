/*
 * Shapefile storage on HDFS. _canProcess accepts the "hdfs" storage format and keeps the
 * connection parameters: the storage root (an hdfs://host:port/... URL) goes under the key the
 * file-system helpers read and under the connect path that FileSystemFactory opens. The shared
 * file system is created on first use and closed by close. A folder that does not exist lists as
 * null, as java.io.File does on local disk, so the shapefile lookup reports the data as not found.
 */
package com.garralin.atlas.data.vector.shapefile.hdfs.storage

import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.storage.filesystem.hdfs.storage.HdfsStorageInfo
import com.garralin.atlas.data.vector.shapefile.storage.common.ShapeFileStorageInfo
import org.apache.hadoop.fs.{FileSystem, Path}

import scala.util.Try

/**
 * shapefile hdfs存储
 */
class ShapeFileHdfsStorageInfo extends ShapeFileStorageInfo[Path] with HdfsStorageInfo {

  var fs: FileSystem = null

  // 首次使用时创建文件系统
  override def _getFileSystem: FileSystem = {
    if (null == fs) {
      fs = _newFileSystem(storageParams)
    }
    fs
  }

  override def _connection(): Unit = {}

  override def _listFile(path: String): Array[Path] = if (_isExist(path)) super._listFile(path) else null

  override def _canProcess(params: Map[String, String]): Boolean = {
    val canProcess = params.get(AtlasStorageInfo.STORAGE_FORMAT).exists(HdfsStorageInfo.STORAGE_NAME.equalsIgnoreCase) &&
      params.contains(AtlasStorageInfo.STORAGE_PATH)
    if (canProcess) {
      val storagePath = params(AtlasStorageInfo.STORAGE_PATH)
      storageParams = params + (FileSystemStorageInfo.STORAGE_PATH -> storagePath) +
        (HdfsStorageInfo.CONNECT_PATH -> storagePath)
    }
    canProcess
  }

  override def _getDaoFactoryParams(): Map[String, String] =
    Map(AtlasStorageInfo.STORAGE_FORMAT -> HdfsStorageInfo.STORAGE_NAME)

  override def close(): Unit = {
    if (fs != null) {
      Try(fs.close())
      fs = null
    }
  }
}
