/*
 * Adapts an in-memory byte stream to StandardInput, supporting length, reads and skipping while
 * rejecting position and seek with NotSupportException.
 */
package com.garralin.atlas.common.io

import java.io.ByteArrayInputStream

import com.garralin.atlas.common.error.NotSupportException

class MemoryStandardInput(byteArrayInputStream: ByteArrayInputStream) extends StandardInput {
  /**
   * Counts the bytes not yet read, so it shrinks as reads and skips consume the buffer.
   */
  override def getLength: Long = byteArrayInputStream.available()

  override def read(readBytes: Array[Byte], startIndex: Int, readLength: Int): Int = {
    // End of data is reported before the argument check, so an exhausted stream returns -1 even
    // for a negative readLength.
    if (byteArrayInputStream.available() == 0) {
      return -1
    }
    if (readLength < 0) {
      throw new IndexOutOfBoundsException()
    }
    var n = 0
    var end = false
    // Keeps reading until the requested length is filled or the stream ends; e.g. with 10 bytes
    // left and readLength 16 it returns 10, and the next call returns -1.
    while (!end && n < readLength) {
      val count = byteArrayInputStream.read(readBytes, startIndex + n, readLength - n)
      if (count < 0) {
        end = true
      } else {
        n += count
      }
    }

    n
  }

  override def read(readBytes: Array[Byte]): Int = read(readBytes, 0, readBytes.length)

  override def position(): Long = {
    throw NotSupportException("不支持获取当前位置")
  }

  override def skip(n: Long): Long = byteArrayInputStream.skip(n)

  override def seek(n: Long): Unit = {
    throw NotSupportException("不支持定位到指定位置")
  }

  override def close(): Unit = byteArrayInputStream.close()

  override def closeStream(): Unit = byteArrayInputStream.close()
}

object MemoryStandardInput {
  def apply(byteArrayInputStream: ByteArrayInputStream): MemoryStandardInput = new MemoryStandardInput(byteArrayInputStream)
}
