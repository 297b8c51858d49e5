/*
 * Checks that FsStorage's standard input reads a file in chunks and signals the end, and that
 * CacheOutput reports a failed flush when it closes.
 */
package com.garralin.atlas.common.io

import java.io.IOException
import java.nio.file.{Files, Path}

import com.garralin.atlas.common.io.cache.CacheOutput
import com.garralin.atlas.data.storage.filesystem.fs.FsStorage
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StandardIoTest {

  @Test
  def fileReadInChunksEndsWithShortCount(@TempDir dir: Path): Unit = {
    val file = Files.write(dir.resolve("ten.bin"), Array.tabulate[Byte](10)(_.toByte))
    val input = FsStorage.getStandardInput(file.toString)
    val chunk = new Array[Byte](4)
    // Ten bytes read into a 4-byte buffer give 4, 4 and 2, then -1 at the end. The last read
    // leaves bytes 8 and 9 in the first two slots.
    assertEquals(Seq(4, 4, 2, -1), Seq.fill(4)(input.read(chunk)))
    assertEquals(Seq[Byte](8, 9), chunk.take(2).toSeq)
    input.close()
  }

  @Test
  def cacheCloseReportsFailedFlush(): Unit = {
    val failing = new StandardOutput {
      def position(): Long = 0
      def write(bytes: Array[Byte], startIndex: Int, readLength: Int): Unit = throw new IOException("disk full")
      def write(int: Int): Unit = throw new IOException("disk full")
      def flush(): Unit = {}
      def closeStream(): Unit = {}
      def close(): Unit = {}
    }
    val output = new CacheOutput(failing, 16)
    // Three bytes fit in the 16-byte cache, so the write succeeds; only close flushes them to the
    // failing output, and its IOException must come through.
    output.write(Array[Byte](1, 2, 3))
    assertThrows(classOf[IOException], () => output.close())
  }
}
