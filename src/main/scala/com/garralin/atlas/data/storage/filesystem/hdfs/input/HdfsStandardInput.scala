/*
 * Wraps a Hadoop FSDataInputStream, together with the FileSystem that opened it, behind the
 * StandardInput interface. Reads loop until the requested count is filled or the stream ends.
 * position, skip and seek pass straight through to the HDFS stream. close releases both the stream
 * and its FileSystem, while closeStream releases only the stream, so a FileSystem used elsewhere
 * can stay open.
 */
package com.garralin.atlas.data.storage.filesystem.hdfs.input

import com.garralin.atlas.common.io.StandardInput
import org.apache.hadoop.fs.{FSDataInputStream, FileSystem}
import org.apache.hadoop.hdfs.client.HdfsDataInputStream

import scala.util.Try

/**
 * hdfs输入流
 */
class HdfsStandardInput(hdfsInput: FSDataInputStream, fileSystem: FileSystem) extends StandardInput {

  /**
   * 获取流总长度
   *
   * @return
   */
  override def getLength: Long = {
    // An HDFS stream knows its file length; for other streams length is derived as the current
    // offset plus what available() reports, at position 100 with 400 bytes available 500.
    hdfsInput match {
      case hdfsDataInput: HdfsDataInputStream => hdfsDataInput.getVisibleLength
      case _ => hdfsInput.getPos + hdfsInput.available()
    }
  }

  /**
   * 从指定位置读取指定长度的字节
   *
   * @param readBytes   读取的字节
   * @param startIndex  开始位置
   * @param readLength  读取长度
   * @return 读取数
   */
  override def read(readBytes: Array[Byte], startIndex: Int, readLength: Int): Int = {
    // When available() reports nothing left, -1 is returned before any read, the end-of-stream
    // signal used by java.io.InputStream.
    if (hdfsInput.available() == 0)
      return -1

    // 负数检查
    if (readLength < 0) throw new IndexOutOfBoundsException()

    // 读取 count 直到读满或流结束为止
    var n: Int  = 0
    // A single HDFS read may return fewer bytes than asked, so it repeats; asking for 10 and
    // getting 6 then 4 ends with n = 10.
    while (n <  readLength) {
      val count = hdfsInput.read(readBytes, startIndex + n, readLength - n)
      if(count>=0)
        n += count
      else
        // On -1 the partial count gathered so far is returned, so a result shorter than readLength
        // means the stream ended.
        return n
    }
    n
  }

  /**
   * 读取字节
   *
   * @param readBytes 读取的字节
   * @return 读取数
   */
  override def read(readBytes: Array[Byte]): Int = read(readBytes, 0, readBytes.length)

  /**
   * 获取当前索引位置
   *
   * @return
   */
  override def position(): Long = hdfsInput.getPos()

  /**
   * 跳过字节
   *
   * @param n 跳过的字节数
   * @return 真正跳过的字节数
   */
  override def skip(n: Long): Long = hdfsInput.skip(n)

  /**
   * 跳转指定位置
   *
   * @param n 指定索引
   */
  override def seek(n: Long): Unit = hdfsInput.seek(n)

  /**
   * 关闭流
   */
  override def close(): Unit = {
    // Each close is wrapped in Try, so a failure closing the stream neither stops the FileSystem
    // from closing nor reaches the caller.
    Try(hdfsInput.close())
    Try(fileSystem.close())
  }

  override def closeStream(): Unit = {
    Try(hdfsInput.close())
  }
}

object HdfsStandardInput{
  def apply(hdfsInput: FSDataInputStream, fileSystem: FileSystem): HdfsStandardInput = new HdfsStandardInput(hdfsInput, fileSystem)
}
