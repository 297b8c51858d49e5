/*
 * Shapefile storage on HDFS ("hdfs" storage format): the storage root (an hdfs://host:port/...
 * URL) also goes under the connect path that FileSystemFactory opens. The shared file system is
 * created on first use and closed by close. A folder that does not exist lists as null, as
 * java.io.File does on local disk, so the shapefile lookup reports the data as not found.
 */
package com.garralin.atlas.data.vector.shapefile.hdfs.storage

import com.garralin.atlas.data.storage.filesystem.common.FileSystemFormatStorageInfo
import com.garralin.atlas.data.storage.filesystem.hdfs.storage.HdfsStorageInfo
import com.garralin.atlas.data.vector.shapefile.storage.common.ShapeFileStorageInfo
import org.apache.hadoop.fs.{FileSystem, Path}

import scala.util.Try

/**
 * shapefile hdfs存储
 */
class ShapeFileHdfsStorageInfo extends ShapeFileStorageInfo[Path] with HdfsStorageInfo with FileSystemFormatStorageInfo {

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

  override protected def _storagePathParams(storagePath: String): Map[String, String] =
    super._storagePathParams(storagePath) + (HdfsStorageInfo.CONNECT_PATH -> storagePath)

  override def close(): Unit = {
    if (fs != null) {
      Try(fs.close())
      fs = null
    }
  }
}
