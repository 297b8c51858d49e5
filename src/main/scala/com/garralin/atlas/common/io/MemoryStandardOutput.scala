/*
 * Adapts an in-memory byte buffer to StandardOutput by forwarding every call to it; both close
 * methods close the same buffer.
 */
package com.garralin.atlas.common.io

import java.io.ByteArrayOutputStream

class MemoryStandardOutput(byteArrayOutputStream: ByteArrayOutputStream) extends StandardOutput {
  /**
   * The buffer's size grows with every write, so position equals the number of bytes written so
   * far.
   */
  override def position(): Long = byteArrayOutputStream.size()

  override def write(bytes: Array[Byte], startIndex: Int, writeLength: Int): Unit = byteArrayOutputStream.write(bytes, startIndex, writeLength)

  override def write(int: Int): Unit = byteArrayOutputStream.write(int)

  override def flush(): Unit = byteArrayOutputStream.flush()

  override def close(): Unit = byteArrayOutputStream.close()

  override def closeStream(): Unit = byteArrayOutputStream.close()
}

object MemoryStandardOutput {
  def apply(byteArrayOutputStream: ByteArrayOutputStream): MemoryStandardOutput = new MemoryStandardOutput(byteArrayOutputStream)
}
