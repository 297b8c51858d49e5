/*
 * Buffers writes in a ByteBuffer and passes them to the wrapped StandardOutput in bulk when the
 * buffer cannot take the next write, and on flush or close. position counts both the bytes already
 * passed on and the bytes still buffered.
 */
package com.garralin.atlas.common.io.cache

import java.nio.ByteBuffer

import com.garralin.atlas.common.io.StandardOutput

import scala.util.Try

/**
 * 基于缓存的输出
 *
 * @param standardOutput
 * @param cacheSize
 */
class CacheOutput(standardOutput: StandardOutput, cacheSize: Int) extends StandardOutput {
  var buffer: ByteBuffer = ByteBuffer.allocate(cacheSize)

  /**
   * 返回当前位置
   *
   * @return
   */
  override def position(): Long = standardOutput.position() + buffer.position()

  /**
   * 将数据的一部分写入字节流
   *
   * @param bytes       写入数据
   * @param startIndex  数据部分的开始下标
   * @param writeLength 写入长度
   */
  override def write(bytes: Array[Byte], startIndex: Int, writeLength: Int): Unit = {
    // With cacheSize 8, 5 bytes held and 10 arriving, the 5 go out first. A 10-byte buffer then
    // replaces the old one and stays for later writes.
    if (writeLength > buffer.remaining()) {
      writeToOutput
      if (writeLength > buffer.capacity()) {
        buffer = ByteBuffer.allocate(writeLength)
      }
    }
    buffer.put(bytes, startIndex, writeLength)
  }

  /**
   * 写入输入流中一个字节
   *
   * @param int
   */
  override def write(int: Int): Unit = {
    write(Array(int.toByte), 0, 1)
  }

  def writeToOutput(): Unit = {
    buffer.flip()
    val bytes = new Array[Byte](buffer.limit())
    if (bytes.length > 0) {
      buffer.get(bytes)
      standardOutput.write(bytes)
    }
    buffer.clear()
  }

  /**
   * 刷新输出流
   */
  override def flush(): Unit = {
    writeToOutput()
    standardOutput.flush()
  }

  /**
   * 关闭输出流
   */
  override def close(): Unit = {
    // Each step is wrapped on its own, so a failing flush still lets the wrapped output close; the
    // flush failure is then thrown.
    val flushed = Try(flush)
    Try(standardOutput.close())

    Try(buffer.clear())
    Try(buffer = null)
    flushed.get
  }

  override def closeStream(): Unit = {
    val flushed = Try(flush)
    Try(standardOutput.close)

    Try(buffer.clear())
    Try(buffer = null)
    flushed.get
  }
}
