/*
 * Writes File Geodatabase layers on the local disk; GDAL is handed absolute paths.
 */
package com.garralin.atlas.data.vector.filegdb.dao

import java.io.File

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo

/**
 * filegdb数据写入dao（本地文件）
 */
class FileGdbDMFsWDao(override var storageDataName: AtlasDataName,
                      override var storageSchema: AtlasSchema,
                      override var createSchema: AtlasSchema,
                      storageParams: Map[String, String]) extends FileGdbDMWDao[File](storageParams) with FsStorageInfo {

  /**
   * Resolves a relative path against the process working directory; the resulting path also keys
   * the per-geodatabase write lock.
   */
  override protected def _getCompletePath(path: String): String = new File(path).getAbsolutePath
}
