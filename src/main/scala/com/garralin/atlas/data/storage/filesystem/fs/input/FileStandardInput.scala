/*
 * Reads a local file through a read-only RandomAccessFile that is opened at construction, and
 * exposes it as a StandardInput with length, position, skip and seek. The length is captured once,
 * so getLength and the end-of-file test in read do not see later growth. read fills the requested
 * span, or returns the shorter count when the file ends within it, and it returns -1 only when
 * positioned exactly at the cached length. close and closeStream both just close the file.
 */
package com.garralin.atlas.data.storage.filesystem.fs.input

import java.io.RandomAccessFile

import com.garralin.atlas.common.io.StandardInput
import com.garralin.atlas.common.error.IoException

/**
 * 文件输入流
 *
 * @param fsPath
 */
class FileStandardInput(fsPath: String) extends StandardInput {
  //文件输入流
  val randomAccessFile = new RandomAccessFile(fsPath, "r")

  //文件长度
  val length = randomAccessFile.length()

  /**
   * 获取全部长度
   *
   * @return
   */
  override def getLength: Long = length

  /**
   * 读取字节数组
   * <p>
   * 返回实际读取长度
   * 读取文件尾部返回-1
   *
   * @param readBytes  读取后的字节数组
   * @param startIndex 字节数组开始位置
   * @param readLength 读取字节数组长度
   * @return
   */
  override def read(readBytes: Array[Byte], startIndex: Int, readLength: Int): Int = {
    // At position 100 of a 100-byte file, -1 is returned before any read is attempted.
    if (this.randomAccessFile.getFilePointer() == this.getLength)
      return -1
    if (readLength < 0) throw new IndexOutOfBoundsException()
    var n: Int = 0
    // The loop is needed because RandomAccessFile.read may return fewer bytes than asked for.
    // Asking for 10 bytes with 4 remaining reads 4, then gets -1 and returns 4.
    while (n < readLength) {
      val count = this.randomAccessFile.read(readBytes, startIndex + n, readLength - n)
      if (count >= 0) {
        n += count
      }
      else if (n > 0)
        return n
      else
        throw IoException(this.fsPath + ":已读取到文件尾!")
    }
    return n
  }

  /**
   * 读取字节数组
   *
   * @return
   */
  override def read(readBytes: Array[Byte]): Int = {
    // An array longer than the remaining bytes is filled only up to the end of the file.
    this.read(readBytes, 0, readBytes.length)
  }

  /**
   * 获取指针位置
   *
   * @return
   */
  override def position(): Long = {
    this.randomAccessFile.getFilePointer()
  }

  /**
   * 跳过n字节
   *
   * @param n
   * @return
   */
  override def skip(n: Long): Long = {
    var pos = 0L
    var newpos = 0L
    pos = this.randomAccessFile.getFilePointer()
    val len = this.randomAccessFile.length()
    // A non-positive n moves nothing and returns 0.
    if (n <= 0) return 0L
    newpos = pos + n
    // The target is clamped to the live file length, so skip(30) at position 90 of a 100-byte file
    // seeks to 100 and returns 10.
    if (newpos > len) newpos = len
    this.seek(newpos)
    return newpos - pos
  }

  /**
   * 跳转到指定位置
   *
   * @param n
   */
  override def seek(n: Long): Unit = {
    this.randomAccessFile.seek(n)
  }

  /*
    * 关闭标准输入流（会同步关闭关联数据流）
    * */
  override def close(): Unit = {
    this.randomAccessFile.close()
  }

  /**
   * 仅关闭流，用于输入与其他流关联后仅关闭当前流
   */
  override def closeStream(): Unit = {
    // Behaves the same as close, since no linked stream is held.
    this.randomAccessFile.close()
  }
}

/**
 * This factory is used by FsStorage.getStandardInput; the file is opened immediately, so a missing
 * path fails at creation.
 */
object FileStandardInput {
  def apply(fsPath: String): FileStandardInput = new FileStandardInput(fsPath)
}
