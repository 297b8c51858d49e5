/*
 * Shapefile storage on the local disk ("fs" storage format).
 */
package com.garralin.atlas.data.vector.shapefile.fs.storage

import java.io.File

import com.garralin.atlas.data.storage.filesystem.common.FileSystemFormatStorageInfo
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.shapefile.storage.common.ShapeFileStorageInfo

/**
 * shapefile本地文件存储
 */
class ShapeFileFsStorageInfo extends ShapeFileStorageInfo[File] with FsStorageInfo with FileSystemFormatStorageInfo {

  /**
   * Nothing is opened for local disk, so connecting does nothing.
   */
  override def _connection(): Unit = {}

  /**
   * Likewise nothing is held, so close has nothing to release.
   */
  override def close(): Unit = {}
}
