/*
 * Reads a shapefile index stream and keeps its record table as a flat array of big-endian ints,
 * two per record, for locating records by offset and size. The secondary constructor runs parse on
 * the supplied input. Afterwards only shxFileLength, shxIndex and shxIsEmpty hold state; the input
 * is transient. The companion converts a reader to JSON and back, without its input.
 */
package com.garralin.atlas.data.vector.shapefile.common.shp

import java.nio.ByteOrder

import com.garralin.atlas.common.error.{NoExpectException, NotSupportException}
import com.garralin.atlas.common.io.{RichStandardInput, StandardInput}
import com.garralin.atlas.common.time.AtlasTimer
import org.json4s.JsonDSL._
import org.json4s._
import org.json4s.jackson.Serialization

/**
 * Shx文件部分
 */
class ShxReader extends Serializable {
  /**
   * Lazy, so it reads shxIndex at first use, after parse or the JSON reader has filled it; 4 ints
   * give 2 records.
   */
  lazy val recordCount: Int = shxIndex.length / 2
  private var shxFileLength: Int = 0
  @transient private var standardInput: StandardInput = _
  private var shxIndex: Array[Int] = Array[Int]()
  private var shxIsEmpty: Boolean = false

  /**
   * A null input leaves an empty index with isEmpty false.
   */
  def this(@transient standardInput: StandardInput) {
    this()
    if (standardInput != null) {
      this.standardInput = standardInput
      this.shxIsEmpty = this.parse()
    }
  }

  /**
   * Returns true when there are no records; the input must sit at the header start, as 24 + 4 + 72
   * = 100 bytes are consumed.
   */
  private def parse(): Boolean = {
    //跳过24个字节
    this.standardInput.skip(24)

    //文件长度
    val fileLength = this.standardInput.readInt(ByteOrder.BIG_ENDIAN).toLong * 2 - 100
    if (fileLength < 0 || fileLength > Int.MaxValue) {
      throw NoExpectException("文件索引长度无效!")
    }
    this.shxFileLength = fileLength.toInt

    // 跳过72个字节
    this.standardInput.skip(72)

    if (this.shxFileLength == 0)
      return true

    // Each record is two 4-byte ints.
    if (this.shxFileLength % 4 != 0) {
      throw NoExpectException("文件索引的字节数必须为4的倍数!")
    }

    val shxIndexLength = this.shxFileLength / 4

    //读取索引部分
    this.shxIndex = this.standardInput.readIntArray(shxIndexLength, ByteOrder.BIG_ENDIAN)

    false
  }

  def isEmpty: Boolean = {
    this.shxIsEmpty
  }

  def getRecordCount: Int = {
    this.recordCount
  }

  def getOffsetAndSizes: Iterator[ShxItem] = {
    val shxItems = new Array[ShxItem](this.recordCount)

    for (index <- 0 until this.recordCount) {
      // The offset is stored in 16-bit words and doubled to bytes; the second int is passed on as
      // read.
      val shxItem = ShxItem(this.shxIndex(2 * index) * 2, this.shxIndex(2 * index + 1))
      shxItems(index) = shxItem
    }

    shxItems.iterator
  }

  /**
   * The index must be below recordCount.
   */
  def getOffsetAndSize(index: Int): ShxItem = {
    ShxItem(this.shxIndex(2 * index) * 2, this.shxIndex(2 * index + 1))
  }
}

object ShxReader extends Serializable {
  /**
   * The read pattern only matches the field order the write side emits.
   */
  class ShxReaderSerializer extends CustomSerializer[ShxReader](implicit formats => ( {
    case JObject(
    ("shxFileLength", JInt(shxFileLength)) ::
      ("shxIndex", JArray(shxIndex)) ::
      ("shxIsEmpty", JBool(shxIsEmpty)) :: _) =>
      val shxReader = new ShxReader
      shxReader.shxFileLength = shxFileLength.toInt
      shxReader.shxIndex = shxIndex.map(jValue => {
        val intOpt = jValue.extractOpt[BigInt]
        if(intOpt.isEmpty){
          throw NotSupportException("无法获取结果中的int值")
        }
        intOpt.get.toInt
      }).toArray
      shxReader.shxIsEmpty = shxIsEmpty
      shxReader
  }, {
    case shxReader: ShxReader =>
      ("shxFileLength" -> shxReader.shxFileLength) ~
        ("shxIndex" -> shxReader.shxIndex.toList) ~
        ("shxIsEmpty" -> shxReader.shxIsEmpty)
  }
  ))

  def serialize(shxReader: ShxReader): String = {
    implicit val formats = DefaultFormats + new ShxReaderSerializer()
    // Assigned inside the block so the timer covers only the write.
    var result: String = null

    AtlasTimer.costTime("SHX序列化耗时") {
      result = Serialization.write(shxReader)
    }
    result
  }

  def deserialize(shxReaderString: String): ShxReader = {
    implicit val formats = DefaultFormats + new ShxReaderSerializer()
    var shxReader: ShxReader = null

    AtlasTimer.costTime("SHX反序列化耗时") {
      shxReader = Serialization.read[ShxReader](shxReaderString)
    }
    shxReader
  }

  def apply(standardInput: StandardInput): ShxReader = new ShxReader(standardInput)
}
