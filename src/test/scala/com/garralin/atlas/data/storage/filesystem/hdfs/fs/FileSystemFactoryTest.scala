package com.garralin.atlas.data.storage.filesystem.hdfs.fs

import java.io.ByteArrayOutputStream

import com.garralin.atlas.data.storage.filesystem.hdfs.MiniHdfs
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FileSystemFactoryTest {
  // JOBS.md 12: the probe opens a file on the (mini) cluster and prints its length and position
  @Test def mainPrintsLengthAndPosition(): Unit = {
    val url = MiniHdfs.url + "/probe/data.bin"
    val out = MiniHdfs.fs.create(new Path(url))
    out.write(new Array[Byte](3000))
    out.close()

    val printed = new ByteArrayOutputStream()
    Console.withOut(printed)(FileSystemFactory.main(Array(url)))
    assertTrue(printed.toString.contains("length: 3000, position: 1000"), printed.toString)
  }
}
