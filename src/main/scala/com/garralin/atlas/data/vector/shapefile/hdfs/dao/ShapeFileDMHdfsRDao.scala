/*
 * Reads shapefile data from HDFS: the shapefile read DAO over Hadoop paths. Each shp, shx and dbf
 * stream opens its own file system from the storage parameters; the shared one is created only if
 * a metadata call asks for it, and is closed after the read.
 */
package com.garralin.atlas.data.vector.shapefile.hdfs.dao

import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.hdfs.storage.HdfsStorageInfo
import com.garralin.atlas.data.vector.shapefile.dao.ShapeFileDMRDao
import org.apache.hadoop.fs.{FileSystem, Path}

import scala.util.Try

/**
 * shapefile数据管理读取dao（hdfs）
 */
class ShapeFileDMHdfsRDao(override var aSchema: AtlasSchema,
                          storageParams: Map[String, String]) extends ShapeFileDMRDao[Path](storageParams) with HdfsStorageInfo {

  var fs: FileSystem = null

  // 首次使用时创建文件系统
  override def _getFileSystem: FileSystem = {
    if (null == fs) {
      fs = _newFileSystem(storageParams)
    }
    fs
  }

  override def afterRead(): Unit = {
    super.afterRead()
    if (fs != null) {
      Try(fs.close())
      fs = null
    }
  }
}
