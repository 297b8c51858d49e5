/*
 * File Geodatabase storage on the local disk ("fs" storage format); GDAL is handed absolute paths.
 */
package com.garralin.atlas.data.vector.filegdb.fs.storage

import java.io.File

import com.garralin.atlas.data.storage.filesystem.common.FileSystemFormatStorageInfo
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.filegdb.storage.common.FileGdbStorageInfo

/**
 * filegdb本地文件存储
 */
class FileGdbFsStorageInfo extends FileGdbStorageInfo[File] with FsStorageInfo with FileSystemFormatStorageInfo {

  override protected def _getCompletePath(path: String): String = new File(path).getAbsolutePath

  override protected def _connection(): Unit = {}

  override def close(): Unit = {}
}
