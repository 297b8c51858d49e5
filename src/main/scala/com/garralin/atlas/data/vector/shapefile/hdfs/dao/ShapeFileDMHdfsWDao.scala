/*
 * Writes shapefile data to HDFS by giving the shapefile write DAO a Hadoop FileSystem built from
 * the storage parameters. The file system is created lazily on first request and reused after
 * that. _close shuts it down, and Try discards any error thrown while closing.
 */
package com.garralin.atlas.data.vector.shapefile.hdfs.dao

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.hdfs.fs.FileSystemFactory
import com.garralin.atlas.data.storage.filesystem.hdfs.storage.HdfsStorageInfo
import com.garralin.atlas.data.vector.shapefile.dao.ShapeFileDMWDao
import org.apache.hadoop.fs.{FileSystem, Path}

import scala.util.Try

/**
 * shapefile数据管理写入dao（hdfs）
 */
class ShapeFileDMHdfsWDao(override var storageDataName: AtlasDataName,
                          override var storageSchema: AtlasSchema,
                          override var createSchema:AtlasSchema,
                          storageParams: Map[String, String]) extends ShapeFileDMWDao[Path](storageParams) with  HdfsStorageInfo {

  /**
   * Starts as null and is set by the first _getFileSystem call, so every later call shares one
   * instance.
   */
  var fs: FileSystem = null

  // 首次使用时创建文件系统
  override def _getFileSystem: FileSystem = {
    if(null == fs) {
      val pathString = storageParams(HdfsStorageInfo.CONNECT_PATH)
      fs = FileSystemFactory.newInstance(storageParams)
    }
    fs
  }

  override def _close():Unit ={
    if (fs != null) {
      Try(fs.close())
    }
  }
}
