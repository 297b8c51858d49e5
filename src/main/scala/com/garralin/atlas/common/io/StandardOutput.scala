/*
 * Byte-sink contract: ranged and single-byte writes, current position, flush and closing; the
 * whole-array write delegates to the ranged one.
 */
package com.garralin.atlas.common.io

/**
 * 定义输出抽象接口
 *
 */
trait StandardOutput extends AutoCloseable {
  def position(): Long

  def write(bytes: Array[Byte], startIndex: Int, writeLength: Int): Unit

  def write(bytes: Array[Byte]): Unit = write(bytes, 0, bytes.length)

  def write(int: Int): Unit

  def flush(): Unit

  def closeStream(): Unit
}
