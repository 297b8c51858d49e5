/*
 * Defines a file-system storage abstraction over a file handle type T. Implementations supply the
 * primitives: existence checks, deletion, directory creation, path joining, listing, naming and
 * standard input/output streams. The trait builds its few helpers on top of those primitives.
 * _nonExist and _deleteIfExist route through the abstract _isExist and _delete, so their behaviour
 * follows whatever the implementation defines. Suffix checks go to the shared FileUtils utility,
 * and the storage location comes from a parameter map keyed by the companion's constants.
 */
package com.garralin.atlas.data.storage.filesystem.common

import com.garralin.atlas.common.io.{StandardInput, StandardOutput}
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.common.utils.FileUtils

/**
 * Keys looked up in storage parameter maps; STORAGE_PATH is the key read by _getStoragePath.
 */
object FileSystemStorageInfo {
  val STORAGE_PATH = "fs.storage.path"
  val STORAGE_CLASS = "fs.storage.class"
}

/**
 * 针对文件系统（file system）类型的数据接口定义
 *
 * @tparam T
 */
trait FileSystemStorageInfo[T] extends LazyLogging {

  /**
   * 判断文件是否存在
   *
   * @param path
   * @return
   */
  def _isExist(path: String): Boolean

  /**
   * 判断文件是否存在
   *
   * @param file
   */
  def _isExist(file: T): Boolean

  /**
   * 判断文件是否不存在
   *
   * @param path
   * @return
   */
  def _nonExist(path: String): Boolean = !_isExist(path)

  /**
   * 判断文件是不是指定后缀名文件
   *
   * @param path
   * @param suffixes
   * @return
   */
  def _isSuffixWith(path: String, suffixes: Seq[String]): Boolean = {
    FileUtils.isSuffixWith(path, suffixes)
  }

  /**
   * 筛选指定后缀名文件
   *
   * @param path
   * @param suffixes
   * @return
   */
  def _filterSuffixWith(path: Seq[String], suffixes: Seq[String]): Seq[String] = {
    // The whole candidate list is logged before filtering, so a long input gives an equally long
    // log line.
    logger.info("筛选文件后缀" + path.mkString(","))
    FileUtils.filterSuffixWith(path, suffixes)
  }

  /**
   * 文件存在时删除文件
   *
   * @param path
   */
  def _deleteIfExist(path: String): Unit = {
    // This is check-then-delete, so the file can disappear between the two calls; what happens
    // then depends on the implementation's _delete.
    if (_isExist(path)) {
      _delete(path)
    }
  }

  /**
   * 删除文件
   *
   * @param path
   */
  def _delete(path: String): Unit

  /**
   * 删除文件
   *
   * @param file
   */
  def _delete(file: T): Unit

  /**
   * 建立文件夹
   *
   * @param path
   */
  def _makeDir(path: String): Boolean

  /**
   * 合并路径
   *
   * @param parentPath
   * @param childFileName
   * @return
   */
  def _mergePath(parentPath: String, childFileName: String*): String

  /**
   * 获取目录下文件
   *
   * @param path
   * @return
   */
  def _list(path: String): Array[T]

  /**
   * 获取文件路径
   *
   * @param file
   */
  def _getPath(file: T): String

  /**
   * 获取路径分隔符
   *
   * @return
   */
  def _separatorChar: Char

  /**
   * 获取文件夹下所有文件（不包含文件夹）
   *
   * @param path
   * @return
   */
  def _listFile(path: String): Array[T]

  /**
   * 获取文件名称
   *
   * @param file
   * @return
   */
  def _getName(file: T): String

  /**
   * 获取文件名称
   *
   * @param path
   * @return
   */
  def _getName(path: String): String

  /**
   * 获取文件夹下所有文件夹（不包含文件）
   *
   * @param path
   * @return
   */
  def _listDir(path: String): Array[T]

  /**
   * 获取标准输入流
   *
   * @param path 文件系统路径
   * @return
   */
  def _getStandardInput(path: String, storageParams: Map[String, String]): StandardInput

  /**
   * 获取文件系统输入流
   * @param path
   * @param storageParams
   * @return
   */
  def _getExistStandardInput(path: String, storageParams: Map[String, String]): StandardInput

  /**
   * 获取标准输出流
   *
   * @param path 文件系统路径
   * @return
   */
  def _getStandardOutput(path: String, storageParams: Map[String, String]): StandardOutput

  /**
   * 获取标准输出流
   * @param path
   * @param storageParams
   * @return
   */
  def _getExistStandardOutput(path: String, storageParams: Map[String, String]): StandardOutput

  /**
   * 获取存储名称
   */
  def _getStorageName: String

  /**
   * 获取存储路径
   */
  def _getStoragePath(params: Map[String, String]): String = {
    // Map.apply has no default and throws NoSuchElementException when the path key is absent.
    params(FileSystemStorageInfo.STORAGE_PATH)
  }
}
