/*
 * Helpers that shorten a string until its encoding fits a byte budget, map bytes one-to-one to
 * chars, find a name absent from a list by adding _1, _2 suffixes, strip line margins, and convert
 * Short and Int to and from big-endian hex.
 */
package com.garralin.atlas.common.utils

import java.nio.charset.Charset

import org.apache.commons.codec.binary.Hex
import spire.syntax.cfor._

import scala.collection.JavaConverters._

/**
 * 字符串工具类
 */
object StringUtils {

  /**
   * 根据字符编码长度，获取合适的字符串（用于左边部分）
   *
   * @param bytesCnt
   * @return
   */
  def fitStringRegardingCharset(s: String, bytesCnt: Int, charset: Charset): String = {
    var len = s.length
    var result = s
    // Drops one trailing char per pass and re-encodes each time, so "abc" with a 2-byte ASCII
    // budget ends as "ab".
    while (result.getBytes(charset).length > bytesCnt) {
      len -= 1
      result = s.substring(0, len)
    }

    result
  }

  /**
   * 根据字符编码长度，获取合适的字符串（用于中间部分）
   *
   * @param bytesCnt
   * @return
   */
  def fitMidStringRegardingCharset(s: String, bytesCnt: Int, charset: Charset): String = {
    val len = s.length
    var result = s
    var minCnt = len / 2
    var leftEnd = minCnt
    var rightStart = minCnt
    var index = 0
    // Cuts chars alternately left and right of the centre: "abcdef" with a 4-byte ASCII budget
    // first becomes "abdef", then "abef".
    while (result.getBytes(charset).length > bytesCnt) {
      if (index % 2 == 0) {
        leftEnd -= 1
      } else {
        rightStart += 1
      }
      result = s.substring(0, leftEnd) + s.substring(rightStart)

      index += 1
    }

    result
  }

  /**
   * 优化版直接将byte当做其原始数据的ascii解析
   *
   * @param bytes
   * @return
   */
  def fastParse(bytes: Array[Byte]): String = fastParse(bytes, 0, bytes.length)

  /**
   * 优化版直接将byte当做其原始数据的ascii解析
   *
   * @param bytes
   * @param fieldOffset
   * @param fieldLen
   * @return
   */
  def fastParse(bytes: Array[Byte], fieldOffset: Int, fieldLen: Int): String = {
    val chars = new Array[Char](fieldLen)
    cfor(0)(_ < fieldLen, _ + 1)(index => {
      // Masking with 0xff maps bytes above 127 to chars 128 to 255 instead of to negative values.
      chars(index) = (0xff & bytes(fieldOffset + index)).asInstanceOf[Char]
    })
    String.valueOf(chars)
  }

  /**
   * 获取在集合中不会重复的字符串（生成字符串的一般算法，在原有字符串基础上增加下划线加数字的递增字符）
   *
   * @param uniqueString 原始字符串
   * @param seq          带验证是否重复的集合序列
   * @return 最终递增后不重复的字符串
   */
  def getUniqueStringFromSeq(uniqueString: String, seq: java.util.List[String]): String = {
    getUniqueStringFromSeq(uniqueString, seq.asScala)
  }

  def getUniqueStringFromSeq(uniqueString: String, seq: Seq[String]): String = {
    var suffix = ""
    var count = 0
    var tempString = uniqueString
    // The whole body sits in the condition: the first test uses the bare name and later ones add
    // _1, _2, so with seq [a, a_1] the input a yields a_2.
    while ( {
      tempString = uniqueString + suffix
      count = count + 1
      suffix = "_" + count
      seq.contains(tempString)
    }) {}

    tempString
  }

  /**
   * 去除所有行首空格和|拼接字符串
   *
   * @param string 原始字符串
   * @param separator 用于拼接的分隔符
   */
  def stripMarginAndWhitespace(string: String, separator: Char = '|') : java.lang.String={
    val trimmed = new StringBuilder
    for (line <- string.linesWithSeparators) {
      // A value of -1 means the line has only whitespace, and it is then kept unchanged.
      var index = line.indexWhere(_ > ' ')
      // blank line: no non-whitespace characters
      if (index == -1) {
        trimmed.append(line)
      }
      else {
        // Skips one separator and the whitespace after it, so a line with nothing left, such as "|
        // ", is dropped along with its line break.
        if (line.charAt(index) == separator) index += 1
        while(index < line.length && line.charAt(index).isWhitespace) {
          index += 1
        }
        if (index < line.length) trimmed.append(line.substring(index))
      }
    }
    trimmed.toString
  }

  def hexEncodeFormat(short: Short) = {
    val bytes = new Array[Byte](2)
    // High byte first, so 0x1234 encodes as "1234", which hexDecodeShortFormat reads back in the
    // same order.
    bytes(0) = ((short >> 8) & 0xff).asInstanceOf[Byte]
    bytes(1) = (short & 0xff).asInstanceOf[Byte]
    Hex.encodeHexString(bytes)
  }

  def hexDecodeShortFormat(string: String) = {
    val shortBytes = Hex.decodeHex(string)
    (((shortBytes(0)<<8) & 0xff00) | (shortBytes(1) & 0xff)).asInstanceOf[Short]
  }

  def hexEncodeFormat(int: Int) = {
    val bytes = new Array[Byte](4)
    // Big-endian, so 255 encodes as "000000ff".
    bytes(0) = ((int >> 24) & 0xff).asInstanceOf[Byte]
    bytes(1) = ((int >> 16) & 0xff).asInstanceOf[Byte]
    bytes(2) = ((int >> 8) & 0xff).asInstanceOf[Byte]
    bytes(3) = (int & 0xff).asInstanceOf[Byte]
    Hex.encodeHexString(bytes)
  }

  def hexDecodeIntFormat(string: String) = {
    val intBytes = Hex.decodeHex(string)
    ((intBytes(0)<<24) & 0xff000000)|((intBytes(1)<<16) & 0x00ff0000)|((intBytes(2)<<8) & 0x0000ff00)|(intBytes(3) & 0x000000ff)
  }
}
