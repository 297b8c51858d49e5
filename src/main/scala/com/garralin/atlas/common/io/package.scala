/*
 * Typed reads and writes on StandardInput, StandardOutput and ByteBuffer in a given byte order:
 * fixed-size numbers, unsigned values, File Geodatabase varuints (7 bits a byte, low bits first,
 * high bit set while more bytes follow) and UTF-16 strings. Import the class name to get both the
 * wrapper and its implicit conversion.
 */
package com.garralin.atlas.common

import java.nio.charset.StandardCharsets
import java.nio.{ByteBuffer, ByteOrder}

import com.garralin.atlas.common.error.IoException

package object io {

  /**
   * @note 输入流扩展
   */
  implicit class RichStandardInput(standardInput: StandardInput) {

    /**
     * Reads exactly length bytes into a buffer positioned at 0; fewer left throws IoException.
     */
    def getByteBuffer(length: Int, byteOrder: ByteOrder): ByteBuffer = {
      val bytes = new Array[Byte](length)
      var n = 0
      while (n < length) {
        val count = standardInput.read(bytes, n, length - n)
        if (count <= 0) {
          throw IoException(s"数据不足, 期望读取${length}字节, 实际读取${n}字节")
        }
        n += count
      }
      ByteBuffer.wrap(bytes).order(byteOrder)
    }

    def readByte(byteOrder: ByteOrder = ByteOrder.LITTLE_ENDIAN): Byte = getByteBuffer(1, byteOrder).get()

    def readUnsignedByte(byteOrder: ByteOrder): Int = readByte(byteOrder) & 0xff

    def readShort(byteOrder: ByteOrder): Short = getByteBuffer(2, byteOrder).getShort

    def readUnsignedShort(byteOrder: ByteOrder): Int = readShort(byteOrder) & 0xffff

    def readInt(byteOrder: ByteOrder): Int = getByteBuffer(4, byteOrder).getInt

    def readUnsignedInt(byteOrder: ByteOrder): Long = readInt(byteOrder) & 0xffffffffL

    /**
     * An unsigned integer of byteCount bytes, e.g. the 5-byte UInt40 of a geodatabase header.
     */
    def readUnsignedIntN(byteCount: Int, byteOrder: ByteOrder): Long = {
      val bytes = getByteBuffer(byteCount, byteOrder).array()
      val ordered = if (byteOrder == ByteOrder.LITTLE_ENDIAN) bytes.reverse else bytes
      ordered.foldLeft(0L)((value, b) => (value << 8) | (b & 0xff))
    }

    def readFloat(byteOrder: ByteOrder): Float = getByteBuffer(4, byteOrder).getFloat

    def readDouble(byteOrder: ByteOrder): Double = getByteBuffer(8, byteOrder).getDouble

    def readIntArray(length: Int, byteOrder: ByteOrder): Array[Int] = {
      val result = new Array[Int](length)
      getByteBuffer(length * 4, byteOrder).asIntBuffer().get(result)
      result
    }

    def readVarUInt(byteOrder: ByteOrder): Long = {
      var result = 0L
      var shift = 0
      var b = 0
      do {
        b = readUnsignedByte(byteOrder)
        result |= (b & 0x7fL) << shift
        shift += 7
      } while ((b & 0x80) != 0)
      result
    }

    /**
     * Reads charCount UTF-16 code units.
     */
    def readUTF16String(charCount: Int, byteOrder: ByteOrder): String = {
      val charset = if (byteOrder == ByteOrder.LITTLE_ENDIAN) StandardCharsets.UTF_16LE else StandardCharsets.UTF_16BE
      new String(getByteBuffer(charCount * 2, byteOrder).array(), charset)
    }
  }

  /**
   * @note 输出流扩展
   */
  implicit class RichStandardOutput(standardOutput: StandardOutput) {

    def writeShort(value: Short, byteOrder: ByteOrder): Unit =
      standardOutput.write(ByteBuffer.allocate(2).order(byteOrder).putShort(value).array())

    def writeInt(value: Int, byteOrder: ByteOrder): Unit =
      standardOutput.write(ByteBuffer.allocate(4).order(byteOrder).putInt(value).array())

    def writeDouble(value: Double, byteOrder: ByteOrder): Unit =
      standardOutput.write(ByteBuffer.allocate(8).order(byteOrder).putDouble(value).array())

    /**
     * Writes count zero bytes.
     */
    def fillNull(count: Int): Unit = standardOutput.write(new Array[Byte](count))
  }

  /**
   * @note ByteBuffer扩展
   */
  implicit class RichByteBuffer(byteBuffer: ByteBuffer) {

    def readVarUInt(): Long = {
      var result = 0L
      var shift = 0
      var b = 0
      do {
        b = byteBuffer.get() & 0xff
        result |= (b & 0x7fL) << shift
        shift += 7
      } while ((b & 0x80) != 0)
      result
    }

    def readUnsignedByteArray(length: Int): Array[Int] = Array.fill(length)(byteBuffer.get() & 0xff)
  }
}
