/*
 * Writes shapefile data to the local disk: the shapefile write DAO over java.io.File, with nothing
 * to release on close.
 */
package com.garralin.atlas.data.vector.shapefile.fs.dao

import java.io.File

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.shapefile.dao.ShapeFileDMWDao

/**
 * shapefile数据管理写入dao（本地文件）
 */
class ShapeFileDMFsWDao(override var storageDataName: AtlasDataName,
                        override var storageSchema: AtlasSchema,
                        override var createSchema: AtlasSchema,
                        storageParams: Map[String, String]) extends ShapeFileDMWDao[File](storageParams) with FsStorageInfo {
  override def _close(): Unit = {}
}
