/*
 * Byte-source contract: remaining length, bulk reads returning a count, skip, position, seek and
 * closing.
 */
package com.garralin.atlas.common.io

/**
 * 定义输入抽象接口
 *
 */
trait StandardInput extends AutoCloseable {
  def getLength: Long

  def read(readBytes: Array[Byte], startIndex: Int, readLength: Int): Int

  def read(readBytes: Array[Byte]): Int

  def position(): Long

  def skip(n: Long): Long

  def seek(n: Long): Unit

  def closeStream(): Unit
}
