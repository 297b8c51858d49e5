/*
 * Collects bytes in memory through a MemoryStandardOutput over one ByteArrayOutputStream, then
 * copies them to another output in one write.
 */
package com.garralin.atlas.common.io.cache

import java.io.ByteArrayOutputStream

import com.garralin.atlas.common.io.{MemoryStandardOutput, StandardOutput}

/**
 * 内存流
 *
 * @param cacheSize 流缓冲区大小
 */
class CacheOutputStream(cacheSize: Int) {
  private var byteOutputStream: ByteArrayOutputStream = new ByteArrayOutputStream(cacheSize)
  private val cacheStandardOutput: MemoryStandardOutput = new MemoryStandardOutput(byteOutputStream)

  /**
   * 获得内存中的输出流
   *
   * @return
   */
  def getStandardOutput: StandardOutput = cacheStandardOutput

  /**
   * 返回当前流长度
   *
   * @return
   */
  def getLength: Int = byteOutputStream.size()

  /**
   * 将缓冲区数据通过输出流返回
   *
   * @param output
   */
  def write(output: StandardOutput): Unit = {
    try {
      val byteArray = byteOutputStream.toByteArray
      output.write(byteArray)
    } finally {
      // The reset runs even if the copy fails, so the buffered bytes are dropped and getLength
      // returns 0 afterwards.
      byteOutputStream.reset()
    }
  }

}
