/*
 * Adapts a local file opened in read-write mode to the StandardOutput interface, passing every
 * write straight to a RandomAccessFile whose file pointer serves as the stream position.
 */
package com.garralin.atlas.data.storage.filesystem.fs.output

import java.io.RandomAccessFile

import com.garralin.atlas.common.io.StandardOutput

/**
 * 本地文件系统写入流
 */
class FileStandardOutput(fsPath: String) extends StandardOutput {

  /**
   * Mode "rw" creates a missing file and does not truncate an existing one, so writes start at
   * offset 0 and overwrite bytes in place.
   */
  val randomAccessFile = new RandomAccessFile(fsPath, "rw")

  override def position(): Long = {
    randomAccessFile.getFilePointer
  }

  override def write(bytes: Array[Byte], startIndex: Int, writeLength: Int): Unit = {
    randomAccessFile.write(bytes, startIndex, writeLength)
  }

  override def write(int: Int): Unit = {
    randomAccessFile.write(int)
  }

  override def flush(): Unit = {

  }

  override def close(): Unit = {
    randomAccessFile.close()
  }

  override def closeStream(): Unit = {
    randomAccessFile.close()
  }
}

object FileStandardOutput {
  def apply(fsPath: String): FileStandardOutput = new FileStandardOutput(fsPath)
}
