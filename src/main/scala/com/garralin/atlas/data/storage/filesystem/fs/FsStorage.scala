/*
 * Provides stateless local-disk operations built on java.io.File. Stream creation goes through
 * FileStandardInput and FileStandardOutput, and deletion goes through Apache Commons IO.
 * Directories are removed recursively and plain files singly. The deleteIfExistFile variants check
 * for existence first, while delete does not. Listing methods filter the raw listFiles result by
 * entry type.
 */
package com.garralin.atlas.data.storage.filesystem.fs

import java.io.File

import com.garralin.atlas.common.io.{StandardInput, StandardOutput}
import com.garralin.atlas.common.utils.CollectionUtils
import com.garralin.atlas.data.storage.filesystem.fs.input.FileStandardInput
import com.garralin.atlas.data.storage.filesystem.fs.output.FileStandardOutput
import org.apache.commons.io.FileUtils

/**
 * 文件系统访问端口，由于仅依附于文件系统，因此不做实例化对象，直接提供object对象
 */
object FsStorage {
  /**
   * 获取本地文件输入流
   *
   * @param path
   * @return
   */
  def getStandardInput(path: String): StandardInput = {
    FileStandardInput(path)
  }

  /**
   * 获取文件输出流
   *
   * @param path
   * @return
   */
  def getStandardOutput(path: String): StandardOutput = {
    FileStandardOutput(path)
  }

  /**
   * 判断文件是否存在
   *
   * @param path
   * @return
   */
  def isExist(path: String): Boolean = {
    isExist(new File(path))
  }

  /**
   * 判断文件是否存在
   *
   * @param file
   * @return
   */
  def isExist(file: File): Boolean = {
    file.exists()
  }

  /**
   * 合并路径
   *
   * @param parentPath    父路径
   * @param childFileName 相对于父路径的路径
   * @return
   */
  def makePath(parentPath: String, childFileName: String*): String = {
    // The children are joined with the platform separator, so makePath("a", "b", "c") gives a/b/c
    // on Unix; with no children, parentPath is returned unchanged.
    if (CollectionUtils.nonEmpty(childFileName)) parentPath + File.separatorChar +
      childFileName.mkString(File.separatorChar.toString)
    else parentPath
  }

  /**
   * 文件（文件夹）存在时删除
   *
   * @param path
   */
  def deleteIfExistFile(path: String): Unit = {
    val file = new File(path)
    deleteIfExistFile(file)
  }

  def deleteIfExistFile(file: File): Unit = {
    if (file.exists()) {
      // deleteDirectory removes the contents recursively, which a single-file delete cannot do for
      // a non-empty directory.
      if(file.isDirectory)
        FileUtils.deleteDirectory(file)
      else FileUtils.delete(file)
    }
  }

  /**
   *
   * 删除文件
   * @param path
   */
  def delete(path: String): Unit = {
    delete(new File(path))
  }

  /**
   * Unlike deleteIfExistFile, no existence check is made, so a missing path goes straight to
   * FileUtils.delete.
   */
  def delete(file: File): Unit = {
    if(file.isDirectory)
      FileUtils.deleteDirectory(file)
    else FileUtils.delete(file)
  }

  /**
   * 建立文件夹
   *
   * @param path
   * @return
   */
  def makeDir(path: String): Boolean = {
    // mkdirs also creates missing parent directories; it returns false when the directory already
    // exists or cannot be created.
    new File(path).mkdirs()
  }

  /**
   * 获取文件夹下文件（不包含文件夹）
   *
   * @param path 文件夹路径
   * @return
   */
  def listFile(path: String): Array[File] = {
    // listFiles returns null when path is not a readable directory; the filter keeps regular files
    // only.
    new File(path).listFiles(pathname => {
      pathname.isFile
    })
  }

  /**
   * 获取文件夹下文件夹（不包含文件）
   *
   * @param path 文件夹路径
   * @return
   */
  def listDir(path: String): Array[File] = {
    new File(path).listFiles(pathName => pathName.isDirectory())
  }

  /**
   * 获取文件夹下文件和文件夹
   * @param path
   */
  def list(path: String): Array[File] = {
    // The listing is unfiltered and, as in listFile and listDir, is null when path is not a
    // directory.
    new File(path).listFiles()
  }
}
