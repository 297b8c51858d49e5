/*
 * Implements the file-system storage hooks for the local disk by delegating each operation to
 * FsStorage, with java.io.File as the entry type. Deletions are logged before they run. Streams
 * are obtained from the path alone, so storageParams is ignored and the plain and "Exist" stream
 * variants behave the same.
 */
package com.garralin.atlas.data.storage.filesystem.fs.storage

import java.io.File

import com.garralin.atlas.common.io.{StandardInput, StandardOutput}
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.storage.filesystem.fs.FsStorage

/**
 * 本地文件存储实现
 */
trait FsStorageInfo extends FileSystemStorageInfo[File] {
  /** 判断文件是否存在 */
  override def _isExist(path: String): Boolean = FsStorage.isExist(path)

  /**
   * The match has only a File case, so a null argument fails the type pattern and throws
   * MatchError.
   */
  override def _isExist(file: File): Boolean = file match {
    case f: File => FsStorage.isExist(f)
  }

  /** 删除文件/文件夹 */
  override def _delete(path: String): Unit = {
    logger.info(s"删除文件${path}")
    FsStorage.delete(path)
  }

  override def _delete(file: File): Unit = {
    logger.info(s"删除文件${file.toString}")
    FsStorage.delete(file)
  }

  /** 创建文件夹 */
  override def _makeDir(path: String): Boolean = FsStorage.makeDir(path)

  /** 合并获取文件路径 */
  override def _mergePath(parentPath: String, childFileName: String*): String = {
    // With no child names, only the parent path goes to makePath; the null check also covers a
    // null sequence.
    if (null != childFileName && childFileName.nonEmpty)
      FsStorage.makePath(parentPath, childFileName: _*)
    else
      FsStorage.makePath(parentPath)
  }

  /** 罗列文件 或者 文件夹 */
  override def _list(path: String): Array[File] = FsStorage.list(path)

  /** 获取文件路径 */
  override def _getPath(file: File): String = file.getPath

  /**
   * The platform separator, '/' on Unix-like systems and '\' on Windows.
   */
  override def _separatorChar: Char = File.separatorChar

  override def _listFile(path: String): Array[File] = FsStorage.listFile(path)

  override def _getName(file: File): String = file.getName

  /**
   * Takes the last path element without touching the disk; "a/b.txt" gives "b.txt".
   */
  override def _getName(path: String): String = new File(path).getName

  override def _listDir(path: String): Array[File] = FsStorage.listDir(path)

  override def _getStandardInput(path: String, storageParams: Map[String, String]): StandardInput = FsStorage.getStandardInput(path)

  override def _getExistStandardInput(path: String, storageParams: Map[String, String]): StandardInput = FsStorage.getStandardInput(path)

  override def _getStandardOutput(path: String, storageParams: Map[String, String]): StandardOutput = FsStorage.getStandardOutput(path)

  override def _getExistStandardOutput(path: String, storageParams: Map[String, String]): StandardOutput = FsStorage.getStandardOutput(path)

  override def _getStorageName: String = FsStorageInfo.STORAGE_NAME
}

object FsStorageInfo {
  /**
   * Format key that FsUrlParams.canProcess compares without regard to case.
   */
  val STORAGE_NAME = "fs"

}
