/*
 * Stands in for the HDFS cluster: an in-process MiniDFSCluster on localhost, started once per JVM
 * and shared by every test that asks for it. main starts it for a manual run and prints its URL.
 */
package com.garralin.atlas.data.storage.filesystem.hdfs

import java.io.File

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.hdfs.MiniDFSCluster

object MiniHdfs {
  lazy val cluster: MiniDFSCluster = {
    sys.props.getOrElseUpdate("org.slf4j.simpleLogger.log.org.apache.hadoop", "warn")
    sys.props.getOrElseUpdate("org.slf4j.simpleLogger.log.BlockStateChange", "warn")
    val conf = new Configuration()
    val baseDir = new File(sys.props.getOrElse("minidfs.dir", "target/minidfs")).getAbsoluteFile
    val c = new MiniDFSCluster.Builder(conf, baseDir).numDataNodes(1).build()
    c.waitActive()
    sys.addShutdownHook(c.shutdown())
    c
  }

  /** hdfs://localhost:PORT */
  def url: String = s"hdfs://localhost:${cluster.getNameNodePort}"

  def fs: FileSystem = cluster.getFileSystem

  /** Copies a local folder (or file) to an HDFS path. */
  def put(local: File, hdfsPath: String): Unit = fs.copyFromLocalFile(new Path(local.getAbsolutePath), new Path(hdfsPath))

  def main(args: Array[String]): Unit = {
    println(s"MiniDFSCluster (stand-in for the HDFS cluster) up at $url")
    args.grouped(2).foreach { case Array(local, target) =>
      put(new File(local), target)
      println(s"copied $local -> $url$target")
    }
    Thread.currentThread().join()
  }
}
