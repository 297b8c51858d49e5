/*
 * Reads File Geodatabase layers from the local disk: the FileGDB read DAO over java.io.File.
 */
package com.garralin.atlas.data.vector.filegdb.fs.dao

import java.io.File

import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.filegdb.dao.FileGdbDMRDao

/**
 * filegdb数据管理读取dao（本地文件）
 */
class FileGdbDMFsRDao(override var aSchema: AtlasSchema,
                      storageParams: Map[String, String]) extends FileGdbDMRDao[File](storageParams) with FsStorageInfo
