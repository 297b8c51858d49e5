/*
 * Builds Hadoop FileSystem instances from a parameter map. An optional configuration directory
 * supplies core-site.xml and hdfs-site.xml, and the connect path picks the file system URI.
 * FileSystem.newInstance returns a fresh, uncached instance on each call, so the caller must close
 * it. main opens the file whose URL (hdfs://host:port/path) is its first argument, skips 1000 bytes,
 * prints the file's length and the stream position, and then closes the stream and the file system.
 */
package com.garralin.atlas.data.storage.filesystem.hdfs.fs

import java.io.{File, FileInputStream, FilenameFilter}

import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.filesystem.hdfs.storage.HdfsStorageInfo
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FSDataInputStream, FileSystem, Path}

object FileSystemFactory extends LazyLogging {
  /**
   * Compared against lower-cased file names, so "Core-Site.xml" also matches.
   */
  val HDFS_CONF_FILES = Array[String]("core-site.xml", "hdfs-site.xml")

  def main(args: Array[String]): Unit = {
    val fs = newInstance(Map(
      HdfsStorageInfo.CONNECT_PATH -> args(0)
    ))
    var path: Path = new Path(args(0))
    var input: FSDataInputStream = fs.open(path)
    var len = fs.getFileStatus(path).getLen
    input.skip(1000)
    var len2 = input.available() + input.getPos
    println(s"length: ${len}, position: ${input.getPos}, length by stream: ${len2}")
    input.close()
    fs.close()
  }

  /** 若配置目录中存在core-site.xml/hdfs-site.xml，则仅使用这些文件构建配置 */
  def newInstance(storageParams: Map[String, String]): FileSystem = {

    println("获取配置信息!")
    // The default Configuration loads Hadoop's built-in defaults and any site files on the
    // classpath; it is replaced only when matching files are found.
    var conf = new Configuration()

    if (storageParams.contains(AtlasStorageInfo.STORAGE_CONF_DIR)) {
      val config_dir = new File(storageParams(AtlasStorageInfo.STORAGE_CONF_DIR))

      if (config_dir.exists() && config_dir.isDirectory) {
        val config_path = new File(storageParams(AtlasStorageInfo.STORAGE_CONF_DIR)).listFiles(new FilenameFilter {
          override def accept(dir: File, name: String): Boolean = HDFS_CONF_FILES.contains(name.toLowerCase)
        }).map(_.getAbsolutePath).mkString(",")

        if (StringUtils.isNotBlank(config_path)) {
          println("加载配置文件:" + config_path)

          // Passing false skips default resources, so only the listed files' settings apply.
          conf = new Configuration(false)
          _addResources(conf, config_path)
        }
      }
    }

    // CONNECT_PATH is read with apply, so a map without it throws NoSuchElementException.
    FileSystem.newInstance(new Path(storageParams(HdfsStorageInfo.CONNECT_PATH)).toUri, conf)
  }

  private def _addResources(conf: Configuration, paths: String): Unit = {
    if (StringUtils.isNotBlank(paths)) {
      // Splits the comma-joined list back apart, trims each entry and drops empty ones.
      paths.split(',')
        .map(_.trim)
        .filterNot(_.isEmpty)
        .foreach(_addResource(conf, _))
    }
  }

  private def _addResource(conf: Configuration, path: String): Unit = {
    val configFile = new File(path)

    // A file that no longer exists is logged and skipped instead of failing the build.
    if (configFile.exists())
      conf.addResource(new FileInputStream(configFile))
    else
      logger.warn(s"无法载入指定的配置文件:${configFile}")
  }
}
