/*
 * Adapts a Hadoop FSDataOutputStream and its FileSystem to StandardOutput, passing writes and
 * position straight through to the stream.
 */
package com.garralin.atlas.data.storage.filesystem.hdfs.output

import com.garralin.atlas.common.io.StandardOutput
import org.apache.hadoop.fs.{FSDataOutputStream, FileSystem}

import scala.util.Try

/**
 * Hdfs输出流
 */
class HdfsStandardOutput(hdfsOutput: FSDataOutputStream, fileSystem: FileSystem) extends StandardOutput {
  override def position(): Long = hdfsOutput.getPos

  override def write(bytes: Array[Byte], startIndex: Int, writeLength: Int): Unit = hdfsOutput.write(bytes, startIndex, writeLength)

  override def write(int: Int): Unit = hdfsOutput.write(int)

  /**
   * hflush pushes buffered data out to the datanodes so new readers can see it.
   */
  override def flush(): Unit = hdfsOutput.hflush()

  /**
   * Failures are swallowed by Try; close releases the stream and FileSystem, while closeStream
   * leaves the FileSystem open.
   */
  override def close(): Unit = {
    Try(hdfsOutput.close())
    Try(fileSystem.close())
  }

  override def closeStream(): Unit = {
    Try(hdfsOutput.close())
  }
}

object HdfsStandardOutput{
  def apply(hdfsOutput: FSDataOutputStream, fileSystem: FileSystem): HdfsStandardOutput = new HdfsStandardOutput(hdfsOutput, fileSystem)
}
