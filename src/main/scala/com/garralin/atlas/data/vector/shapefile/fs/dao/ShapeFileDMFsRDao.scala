/*
 * Reads shapefile data from the local disk: the shapefile read DAO over java.io.File.
 */
package com.garralin.atlas.data.vector.shapefile.fs.dao

import java.io.File

import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.shapefile.dao.ShapeFileDMRDao

/**
 * shapefile数据管理读取dao（本地文件）
 */
class ShapeFileDMFsRDao(override var aSchema: AtlasSchema,
                        storageParams: Map[String, String]) extends ShapeFileDMRDao[File](storageParams) with FsStorageInfo
