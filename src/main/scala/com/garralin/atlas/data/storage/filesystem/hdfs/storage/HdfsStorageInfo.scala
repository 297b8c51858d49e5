/*
 * Implements the file-system storage operations over Hadoop Path objects for the hdfs protocol.
 * Existence checks, deletes, directory creation and listings all go through
 * _getFileSystemWithLogin, which returns the FileSystem the implementing class supplies through
 * _getFileSystem. Streams come in two kinds. The _getStandard* methods build a new FileSystem from
 * the storage parameters via FileSystemFactory, and the _getExist* methods reuse the shared one.
 * Either way the FileSystem is handed to the stream wrapper: its close also closes that
 * FileSystem, while closeStream leaves it open.
 */
package com.garralin.atlas.data.storage.filesystem.hdfs.storage

import com.garralin.atlas.common.io.{StandardInput, StandardOutput}
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.storage.filesystem.hdfs.fs.FileSystemFactory
import com.garralin.atlas.data.storage.filesystem.hdfs.input.HdfsStandardInput
import com.garralin.atlas.data.storage.filesystem.hdfs.output.HdfsStandardOutput
import org.apache.hadoop.fs.{FileSystem, Path}

import scala.util.Try

trait HdfsStorageInfo extends  FileSystemStorageInfo[Path] {
  /**
   * 是否存在指定路径
   *
   * @param path 路径
   * @return
   */
  override def _isExist(path: String): Boolean = _getFileSystemWithLogin.exists(new Path(path))

  override def _isExist(file: Path): Boolean = _getFileSystemWithLogin.exists(file)

  /**
   * 删除指定路径
   *
   * @param path 路径
   */
  override def _delete(path: String): Unit = _getFileSystemWithLogin.delete(new Path(path), true)

  /**
   * Both delete overloads pass true, so a directory is removed together with everything under it.
   */
  override def _delete(file: Path): Unit = _getFileSystemWithLogin.delete(file, true)

  /**
   * 创建目录
   *
   * @param path 路径
   */
  override def _makeDir(path: String): Boolean = _getFileSystemWithLogin.mkdirs(new Path(path))

  /**
   * 合并路径
   *
   * @param parentPath 父路径
   * @param childFileName   子文件/夹
   * @return
   */
  override def _mergePath(parentPath: String, childFileName: String*): String = {
    // With no child names the parent is only normalised through Path. Otherwise each name is
    // resolved against the path built so far, so ("/data", "ns", "a.shp") gives /data/ns/a.shp.
    if(childFileName == null || childFileName.isEmpty){
      new Path(parentPath).toString
    }
    else{
      var path = new Path(parentPath)
      for(i<-childFileName.indices){
        path = new Path(path, childFileName(i))
      }
      path.toString
    }
  }

  /**
   * 获取指定父路径下所有文件
   *
   * @param path 父路径
   * @return
   */
  override def _list(path: String): Array[Path] = _getFileSystemWithLogin.listStatus(new Path(path)).map(_.getPath)

  /**
   * 获取当前文件路径
   *
   * @param file 文件
   * @return 路径
   */
  override def _getPath(file: Path): String = file.toString

  /**
   * 获取分割符
   *
   * @return
   */
  override def _separatorChar: Char = '/'

  /**
   * 列举指定目录下所有文件（不包含文件夹）
   *
   * @param path 目录
   * @return
   */
  override def _listFile(path: String): Array[Path] = _getFileSystemWithLogin.listStatus(new Path(path)).filter(file =>file.isFile).map(_.getPath)

  /**
   * 获取文件文件名
   *
   * @param file 文件
   */
  override def _getName(file: Path): String = file.getName

  override def _getName(path: String): String = new Path(path).getName

  /**
   * 列举指定目录下所有文件夹（不包含文件）
   *
   * @param path 目录
   * @return
   */
  override def _listDir(path: String): Array[Path] = _getFileSystemWithLogin.listStatus(new Path(path)).filter(file =>file.isDirectory).map(_.getPath)

  /**
   * 获取可读取的输入流
   *
   * @param path 路径
   * @return 输入流
   */
  override def _getStandardInput(path: String, storageParams: Map[String, String]): StandardInput = {
    // The new FileSystem belongs to the returned input, so closing that input with close releases
    // it; when open fails, it is closed here.
    val fs = _newFileSystem(storageParams)
    val fsInput = try fs.open(new Path(path)) catch { case e: Throwable => Try(fs.close()); throw e }
    new HdfsStandardInput(fsInput,fs)
  }

  /**
   * This input shares the FileSystem used by every metadata call, so closing it with close would
   * close that instance as well.
   */
  override def _getExistStandardInput(path: String, storageParams: Map[String, String]): StandardInput = {
    val fs = _getFileSystemWithLogin
    val fsInput = fs.open(new Path(path))
    new HdfsStandardInput(fsInput,fs)
  }

  /**
   * 获取可输出的输出流
   *
   * @param path 路径
   * @return 输出流
   */
  override def _getStandardOutput(path: String, storageParams: Map[String, String]): StandardOutput = {
    val fs = _newFileSystem(storageParams)
    // FileSystem.create(Path) overwrites an existing file at this path.
    val fsOutput = try fs.create(new Path(path)) catch { case e: Throwable => Try(fs.close()); throw e }
    new HdfsStandardOutput(fsOutput, fs)
  }

  override def _getExistStandardOutput(path: String, storageParams: Map[String, String]): StandardOutput = {
    val fs = _getFileSystemWithLogin
    val fsOutput = fs.create(new Path(path))
    new HdfsStandardOutput(fsOutput, fs)
  }

  /**
   * 获取存储协议名
   *
   * @return 协议名
   */
  override def _getStorageName: String = HdfsStorageInfo.STORAGE_NAME

  /**
   * Returns _getFileSystem as it is; every metadata operation in this trait obtains its FileSystem
   * here.
   */
  def _getFileSystemWithLogin: FileSystem = {
    val fs = _getFileSystem
    //todo: login
    fs
  }

  /**
   * Supplied by the implementing class and shared by all metadata calls and the _getExist*
   * streams.
   */
  def _getFileSystem: FileSystem

  def _newFileSystem(storageParams: Map[String, String]): FileSystem = FileSystemFactory.newInstance(storageParams)
}

object HdfsStorageInfo{
  /**
   * Compared case-insensitively by HdfsUrlParams.canProcess and returned by _getStorageName.
   */
  val STORAGE_NAME = "hdfs"
  val CONNECT_PATH = "storage.connect.path"
}
