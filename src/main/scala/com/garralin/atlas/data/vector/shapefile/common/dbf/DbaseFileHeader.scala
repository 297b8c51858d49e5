/*
 * Builds, reads and writes the fixed header of a dBase table: a 32-byte file block followed by one
 * 32-byte descriptor per column and a 0x0D terminator. A header is either filled from a stream by
 * readHeader, or assembled column by column through addColumn (directly or via apply, which maps a
 * SimpleFeatureType) and then emitted with writeHeader. addColumn keeps fields, fieldCnt,
 * headerLength and recordLength consistent with one another, so later offsets and record sizes
 * depend on columns being added in their final order. The companion also maps stored column types
 * to Java classes and converts whole headers to and from JSON.
 */
package com.garralin.atlas.data.vector.shapefile.common.dbf

import java.math.BigInteger
import java.nio.ByteOrder
import java.nio.charset.{Charset, StandardCharsets}
import java.sql.Timestamp
import java.util.{Calendar, Date}

import com.garralin.atlas.common.error.{GSparkException, IoException, NoExpectException, NotSupportException, UnCatchException}
import com.garralin.atlas.common.io._
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.common.utils.StringUtils
import com.garralin.atlas.data.vector.shapefile.common.dbf.field.DbaseField
import org.apache.commons.lang3.exception.ExceptionUtils
import org.geotools.feature.FeatureTypes
import org.json4s.JsonAST.JField
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.jackson.Serialization
import org.opengis.feature.simple.SimpleFeatureType

/**
 * Dbase文件描述信息
 *
 */
class DbaseFileHeader extends Serializable with LazyLogging{
  /**
   * Set by readHeader and carried through JSON; writeHeader stamps the current time instead of
   * this value.
   */
  private var date: Date = new Date()
  private var recordCnt: Int = 0 //数据行数
  private var fieldCnt: Int = 0 //字段个数
  /**
   * Starts at 1 so an empty header still accounts for the per-record deletion byte.
   */
  private var recordLength: Int = 1 //单行数据长度, 含1个字节的删除标记
  /**
   * -1 marks a header with no columns yet; writeHeader then substitutes MINIMUM_HEADER.
   */
  private var headerLength: Int = -1 //文件头总长度
  /**
   * Only readHeader and the JSON reader set this; addColumn leaves it at 0.
   */
  private var largestFieldSize: Int = 0 //最长字段长度

  /**
   * Null until given by the constructor, chosen from the file's LDID byte in readHeader, or
   * defaulted to UTF-8 in writeHeader.
   */
  private var charset: Charset = _
  private var fields: Array[DbaseField] = Array.empty[DbaseField] //字段描述列表

  /**
   * A caller-supplied charset takes priority over the one readHeader would derive from the file.
   */
  def this(charset: Charset) ={
    this()
    this.charset = charset
  }

  /**
   * Resolves the class once through getJavaClass and caches it on the field, so later calls skip
   * the lookup.
   */
  def getFieldClass(i: Int): Class[_] = {
    if (this.fields(i).fieldClass == null)
      this.fields(i).fieldClass = DbaseFileHeader.getJavaClass(this.fields(i))
    this.fields(i).fieldClass
  }

  def getFields: Array[DbaseField] = this.fields

  /**
    * 新增一个字段, 并设定字段长度
    *
    * @param inFieldName     字段名称, 以字节为单位, 超过10个字节时会被截断
    * @param inFieldType     在dbf中的类型, 可以是下列字符
    *                        L: 布尔值, 占1个字节
    *                        D: 日期值, 占8个字节,格式为YYYYMMDD
    *                        @: 时间戳, 占8个字节
    *                        N: 数字值, 最大长度为18个字节
    *                        C: ANSI字符串, 最大长度为254 个字节
    *                        M:备注类型, 不做实现
    *                        F:浮点数, 最大长度20个字节
    * @param inFieldLength   字段长度
    * @param inDecimalCount  如果字段类型是数字, 则需要设置小数点个数
    * @exception NoExpectException 如果字段长度小于等于0, 则抛出异常
    */
  def addColumn(inFieldName: String,
                inFieldType: Char,
                inFieldLength: Int,
                inDecimalCount: Int): Unit = {
    // Zero or negative lengths are rejected before any state changes, so a failed call leaves the
    // header untouched.
    if (inFieldLength <= 0)
      throw NoExpectException("字段长度必须大于等于0!")
    if (this.fields == null) {
      this.fields = Array.empty[DbaseField]
    }

    //第一个字节为删除标记
    var tempLength = 1
    val tempFieldDescriptors: Array[DbaseField] =
      new Array[DbaseField](this.fields.length + 1)
    // Re-derives every existing field's data address from scratch, starting after the deletion
    // byte; with lengths 10 and 5 the addresses become 1 and 11 and tempLength ends at 16.
    for (i <- 0 until this.fields.length) {
      this.fields(i).fieldDataAddress = tempLength
      tempLength += this.fields(i).fieldLength
      tempFieldDescriptors(i) = this.fields(i)
    }

    tempFieldDescriptors(this.fields.length) = new DbaseField()
    tempFieldDescriptors(this.fields.length).fieldLength = inFieldLength
    tempFieldDescriptors(this.fields.length).decimalCount = inDecimalCount
    // The new column starts where the previous ones end, e.g. 16 in the example above.
    tempFieldDescriptors(this.fields.length).fieldDataAddress = tempLength

    //字段名称如果长度大于10个字节, 则按字符集进行截断
    var tempFieldName = inFieldName
    if (tempFieldName == null)
      tempFieldName = "NoName"
    // Truncation is measured in bytes of the header charset, leaving at least one of the 11 name
    // bytes that writeHeader pads with zeros.
    val fitFieldName = StringUtils.fitMidStringRegardingCharset(tempFieldName, 10, this.charset)
    if (tempFieldName != fitFieldName) {
      tempFieldName = fitFieldName
      logger.warn("字段:" + inFieldName + "的长度大于10个字节，缩减为:" + tempFieldName)
    }

    // Lower-case type letters are accepted and stored upper-case; only '@' has no lower-case form,
    // and any other letter ends in NotSupportException.
    if (inFieldType == DbaseFileHeader.C || inFieldType == DbaseFileHeader.C_LOWER) {
      tempFieldDescriptors(this.fields.length).fieldType = DbaseFileHeader.C
      if (inFieldLength > 254){
        logger.warn("字段: " + inFieldName + " 长度设置为:" + inFieldLength + ", 超过了最大长度254!")
      }
    }
    else if (inFieldType == DbaseFileHeader.D || inFieldType == DbaseFileHeader.D_LOWER) {
      tempFieldDescriptors(this.fields.length).fieldType = DbaseFileHeader.D
      if (inFieldLength != 8){
        logger.warn("字段:" + inFieldName + "长度设置为:" + inFieldLength + ", 必须设置为8个字节的YYYYMMDD格式!")
      }
      // Date and '@' columns always occupy 8 bytes whatever length was requested; C, F and N
      // lengths over their limits are only logged, not clamped.
      tempFieldDescriptors(this.fields.length).fieldLength = 8
    }
    else if (inFieldType == DbaseFileHeader.AT) {
      tempFieldDescriptors(this.fields.length).fieldType = DbaseFileHeader.AT
      if (inFieldLength != 8){
        logger.warn("字段:" + inFieldName + "长度设置为:" + inFieldLength + ", 必须设置为8个字节!")
      }
      tempFieldDescriptors(this.fields.length).fieldLength = 8
    }
    else if (inFieldType == DbaseFileHeader.F || inFieldType == DbaseFileHeader.F_LOWER) {
      tempFieldDescriptors(this.fields.length).fieldType = DbaseFileHeader.F
      if (inFieldLength > 20){
        logger.warn("字段:" + inFieldName + "长度设置为:" + inFieldLength + ", 必须设置小于20!")
      }
    }
    else if (inFieldType == DbaseFileHeader.N || inFieldType == DbaseFileHeader.N_LOWER) {
      tempFieldDescriptors(this.fields.length).fieldType = DbaseFileHeader.N
      if (inFieldLength > 18){
        logger.warn("字段:" + inFieldName + "长度设置为:" + inFieldLength + ", 必须设置小于18!")
      }
      // Decimal count is clamped into 0..length-1 for N columns only; a length of 5 with 7
      // decimals becomes 4, keeping one integer digit. Other types keep the decimal count as
      // passed.
      if (inDecimalCount < 0) {
        logger.warn("字段:" + inFieldName + "小数点位置设置为:" + inDecimalCount + ", " + "设置为0并且不保留小数!")
        tempFieldDescriptors(this.fields.length).decimalCount = 0
      }
      //保留至少一位非小数
      if (inDecimalCount > inFieldLength - 1) {
        logger.warn("字段:" + inFieldName + "小数点位置设置为:" + inDecimalCount + ", " + "最高设置为" + (inFieldLength - 1) + " 没有保存非小数位!")
        tempFieldDescriptors(this.fields.length).decimalCount = inFieldLength - 1
      }
    }
    else if (inFieldType == DbaseFileHeader.L || inFieldType == DbaseFileHeader.L_LOWER) {
      tempFieldDescriptors(this.fields.length).fieldType = DbaseFileHeader.L
      if (inFieldLength != 1){
        logger.warn("字段:" + inFieldName + "长度设置为:" + inFieldLength + ", 必须设置为1!")
      }
      tempFieldDescriptors(this.fields.length).fieldLength = 1
    }
    else {
      throw NotSupportException(s"不支持当前添加的列类型${inFieldType}")
    }

    // Adds the length after the type branch, so the forced 8 or 1 is what counts toward
    // recordLength.
    tempLength += tempFieldDescriptors(this.fields.length).fieldLength
    tempFieldDescriptors(this.fields.length).fieldName = tempFieldName
    this.fields = tempFieldDescriptors
    this.fieldCnt = this.fields.length

    //文件头长度33 + fields数组大小 * 32
    //最后一个文件头描述包括了最后一个标记用于0x0D
    this.headerLength = DbaseFileHeader.MINIMUM_HEADER + DbaseFileHeader.FILE_DESCRIPTOR_SIZE * this.fields.length
    // recordLength equals the deletion byte plus all field lengths, e.g. 16 + new length.
    this.recordLength = tempLength
  }

  def getFieldLength(inIndex: Int): Int = this.fields(inIndex).fieldLength
  def getFieldDecimalCount(inIndex: Int): Int = this.fields(inIndex).decimalCount
  def getFieldName(inIndex: Int): String = this.fields(inIndex).fieldName
  def getFieldType(inIndex: Int): Char = this.fields(inIndex).fieldType
  def getNumFields: Int = this.fields.length
  def getNumRecords: Int = this.recordCnt
  def getRecordLength: Int = this.recordLength
  def getHeaderLength: Int = this.headerLength

  /**
    * 读取DBF文件头
    * @param standardInput 输入流
    * @exception IoException 文件格式错误
    */
  def readHeader(standardInput: StandardInput): Unit = {
    try {
      // Always parses from the start of the stream, whatever was read before.
      if (standardInput.position() != 0)
        standardInput.seek(0)

      // The file block is 1 magic byte, 3 date bytes, a 4-byte record count, two 2-byte lengths,
      // 17 skipped bytes, the LDID byte and 2 more skipped bytes, totalling 32.
      var byteBuffer = standardInput.getByteBuffer(DbaseFileHeader.FILE_DESCRIPTOR_SIZE, ByteOrder.LITTLE_ENDIAN)
      val magic = byteBuffer.get()
      if (magic != DbaseFileHeader.MAGIC){
        throw IoException(s"不支持类型为${magic}的dbf文件!")
      }

      //年月日, 时间减去1900
      val tempUpdateDate = byteBuffer.readUnsignedByteArray(3)
      // The year byte is an offset: above 90 it is added to 1900, otherwise to 2000, so 95 becomes
      // 1995 and 10 becomes 2010.
      val tempUpdateYear = if (tempUpdateDate.head > 90) tempUpdateDate.head+1900 else tempUpdateDate.head + 2000
      val c = Calendar.getInstance()
      c.set(Calendar.YEAR, tempUpdateYear)
      // Calendar months are zero-based, hence the minus one on the stored month.
      c.set(Calendar.MONTH, tempUpdateDate(1) - 1)
      c.set(Calendar.DAY_OF_MONTH, tempUpdateDate(2))
      this.date = c.getTime

      //总行数
      this.recordCnt = byteBuffer.getInt
      //解析文件头总长度
      this.headerLength = byteBuffer.getShort & 0xffff
      //单行数据长度
      this.recordLength = byteBuffer.getShort & 0xffff

      //保留位和标记
      byteBuffer.position(byteBuffer.position()+17)

      //LDID (Language driver ID)
      val ldid = byteBuffer.get() & 0xFF
      // The LDID is read even when a charset was supplied, but it is only used when none was;
      // unknown ids resolve to UTF-8.
      if (this.charset == null)
        this.charset = Charset.forName(DbaseFileHeader.getEncodingFromLDIDNumber(ldid))

      //略过两个字节[reserved]
      byteBuffer.position(byteBuffer.position() + 2)

      //解析字段属性部分
      byteBuffer = standardInput.getByteBuffer(
        this.headerLength - DbaseFileHeader.FILE_DESCRIPTOR_SIZE,
        ByteOrder.LITTLE_ENDIAN
      )
      // Subtracts the file block and the terminator byte and divides by the descriptor size; a
      // headerLength of 97 yields 2 columns.
      this.fieldCnt = (this.headerLength - DbaseFileHeader.FILE_DESCRIPTOR_SIZE - 1) / DbaseFileHeader.FILE_DESCRIPTOR_SIZE
      val lFields = scala.collection.mutable.Buffer[DbaseField] ()
      for (_ <- 0 until this.fieldCnt) {
        val field = new DbaseField()
        // Names occupy 11 bytes and are cut at the first NUL before trimming, so padding never
        // reaches fieldName.
        val buffer2 = new Array[Byte](11)
        byteBuffer.get(buffer2)
        var name = new String(buffer2, this.charset.name())
        val nullPoint = name.indexOf(0)
        if (nullPoint != -1) {
          name = name.substring(0, nullPoint)
        }
        field.fieldName = name.trim()
        field.fieldType = byteBuffer.get().toChar

        // The stored address is taken as read from the descriptor, not recomputed.
        field.fieldDataAddress = byteBuffer.getInt

        val length = byteBuffer.get() & 0xff
        field.fieldLength = length
        if (length > this.largestFieldSize) {
          this.largestFieldSize = length
        }

        field.decimalCount = byteBuffer.get() & 0xFF

        //略过14个字节保留位
        byteBuffer.position(byteBuffer.position() + 14)
        // Descriptors with zero length are read past but left out of fields, while fieldCnt still
        // counts them.
        if (field.fieldLength > 0)
          lFields.append(field)
      }

      this.fields = lFields.toArray
    }catch {
      // Both branches close the stream before rethrowing; project exceptions propagate as they
      // are, anything else is wrapped with its root cause.
      case e:GSparkException =>
        standardInput.close()
        logger.error(ExceptionUtils.getRootCauseMessage(e))
        throw e
      case e: Throwable =>
        standardInput.close()
        logger.error(ExceptionUtils.getRootCauseMessage(e))
        throw UnCatchException(s"未捕获异常:", ExceptionUtils.getRootCause(e))
    }
  }

  def setNumRecords(inNumRecords: Int): Unit = {
    this.recordCnt = inNumRecords
  }

  /**
    * 将DBF文件头写入到输出中
    * @param standardOutput 输出
    * @exception IoException 输出位置不在起始位置时抛出
    */
  def writeHeader(standardOutput: StandardOutput): Unit = {
    try{
      // Descriptor offsets assume the header starts the output, so writing anywhere else is
      // refused.
      if (standardOutput.position() != 0) {
        throw IoException(s"必须从起始位置写入dbf文件头!")
      }

      // Filling defaults here means a header with no columns still writes a valid 33-byte header.
      if (this.charset == null)
        this.charset = StandardCharsets.UTF_8
      if (this.headerLength == -1)
        this.headerLength = DbaseFileHeader.MINIMUM_HEADER

      //写特征位
      standardOutput.write(DbaseFileHeader.MAGIC.toByte)

      // The year is written modulo 100, which readHeader turns back into a full year with its 90
      // cutoff.
      val c = Calendar.getInstance()
      c.setTime(new Date())
      standardOutput.write((c.get(Calendar.YEAR) % 100).toByte)
      standardOutput.write((c.get(Calendar.MONTH) + 1).toByte)
      standardOutput.write(c.get(Calendar.DAY_OF_MONTH).toByte)

      standardOutput.writeInt(this.recordCnt, ByteOrder.LITTLE_ENDIAN)
      standardOutput.writeShort(this.headerLength.toShort, ByteOrder.LITTLE_ENDIAN)
      standardOutput.writeShort(this.recordLength.toShort, ByteOrder.LITTLE_ENDIAN)

      //[additional] reserved 20 bytes
      standardOutput.fillNull(20)

      // Offsets written here start at 0 and add each field's length, independent of the
      // fieldDataAddress values addColumn stores.
      var tempOffset = 0
      var i = 0
      while ( i < this.fields.length ) {
        // Exactly 11 bytes are written per name: longer encodings are cut, shorter ones are padded
        // with zeros.
        val fieldNameBytes = this.fields(i).fieldName.getBytes(this.charset)
        for(j <- 0 until 11){
          if(j < fieldNameBytes.length)
            standardOutput.write(fieldNameBytes(j))
          else
            standardOutput.write(0x00.toByte)
        }
        standardOutput.write(this.fields(i).fieldType.toByte)
        standardOutput.writeInt(tempOffset, ByteOrder.LITTLE_ENDIAN)
        tempOffset += this.fields(i).fieldLength
        // Length and decimal count take one byte each; readHeader masks with 0xff, so values up to
        // 255 read back unchanged.
        standardOutput.write(this.fields(i).fieldLength.toByte)
        standardOutput.write(this.fields(i).decimalCount.toByte)
        //[additional] reserved 14 bytes
        standardOutput.fillNull(14)

        i += 1
      }
      //写文件描述结束字符[Field Descriptor Array Terminique]
      standardOutput.write(0x0D.toByte)
      // The 0x0D written just before is the extra byte that MINIMUM_HEADER adds to the 32-byte
      // file block. The 20 null bytes after the lengths include the LDID position, so re-reading
      // this header without a charset yields id 0 and therefore UTF-8.
      standardOutput.flush()
    }catch {
      case e:GSparkException =>
        standardOutput.close()
        logger.error(ExceptionUtils.getRootCauseMessage(e))
        throw e
      case e: Throwable =>
        standardOutput.close()
        logger.error(ExceptionUtils.getRootCauseMessage(e))
        throw UnCatchException(s"未捕获异常:", ExceptionUtils.getRootCause(e))
    }
  }

  def getCharset: Charset = this.charset

  /**
   * Widens to Long before multiplying so large record counts do not overflow; a 97-byte header
   * with 16-byte records and 100 records gives 1697.
   */
  def getLengthForRecords(records: Int): Long = {
    this.headerLength + records.toLong * this.recordLength
  }
}

object DbaseFileHeader extends Serializable {
  //文件头描述信息占32个bytes
  private val FILE_DESCRIPTOR_SIZE = 32
  /**
   * The only first-byte value readHeader accepts.
   */
  private val MAGIC = 3
  /**
   * The 32-byte file block plus the one-byte terminator.
   */
  private val MINIMUM_HEADER = DbaseFileHeader.FILE_DESCRIPTOR_SIZE + 1
  val C: Char = 'C'  //字符串
  val N: Char = 'N'  //数值
  val F: Char = 'F'  //浮点数
  val L: Char = 'L'  //布尔值
  val D: Char = 'D'  //日期
  //即shp中的TimeStamp
  val AT: Char = '@'
  /**
   * Lower-case variants let addColumn accept either case for these types.
   */
  val C_LOWER: Char = 'c'
  val N_LOWER: Char = 'n'
  val F_LOWER: Char = 'f'
  val L_LOWER: Char = 'l'
  val D_LOWER: Char = 'd'
  val Y_LOWER:Char = 'y'
  val Y:Char = 'Y'
  val T_LOWER:Char = 't'
  val T:Char = 'T'

  val DELETED: Char = '*'

  val MILLIS_SINCE_4713: Long = -210866803200000L

  //根据LDID获取对应代码页的编码名称, 未知时返回UTF-8
  def getEncodingFromLDIDNumber(nLDID: Int): String = {
    // Looks up the code page number for the given LDID; every id not listed falls to -1.
    val nCP = nLDID match {
      case 1 => 437
      case 2 => 850
      case 3 => 1252
      case 4 => 10000
      case 8 => 865
      case 10 => 850
      case 11 => 437
      case 13 => 437
      case 14 => 850
      case 15 => 437
      case 16 => 850
      case 17 => 437
      case 18 => 850
      case 19 => 932
      case 20 => 850
      case 21 => 437
      case 22 => 850
      case 23 => 865
      case 24 => 437
      case 25 => 437
      case 26 => 850
      case 27 => 437
      case 28 => 863
      case 29 => 850
      case 31 => 852
      case 34 => 852
      case 35 => 852
      case 36 => 860
      case 37 => 850
      case 38 => 866
      case 55 => 850
      case 64 => 852
      case 77 => 936
      case 78 => 949
      case 79 => 950
      case 80 => 874
      case 87 => 936
      case 88 => 1252
      case 89 => 1252
      case 100 => 852
      case 101 => 866
      case 102 => 865
      case 103 => 861
      case 104 => 895
      case 105 => 620
      case 106 => 737
      case 107 => 857
      case 108 => 863
      case 120 => 950
      case 121 => 949
      case 122 => 936
      case 123 => 932
      case 124 => 874
      case 134 => 737
      case 135 => 852
      case 136 => 857
      case 150 => 10007
      case 151 => 10029
      case 200 => 1250
      case 201 => 1251
      case 202 => 1254
      case 203 => 1253
      case 204 => 1257
      case _ => -1
    }

    // A positive code page becomes a "CP" prefixed name for Charset.forName; otherwise UTF-8 is
    // used.
    if (nCP > 0)
      "CP" + nCP
    else "UTF-8"
  }

  //返回字段值的编写类型
  def getJavaClass(dbaseField: DbaseField):Class[_] = {
    // Maps a stored type letter and sizes to the class used for values of that column.
    var typeClass: Class[_] = null
    val fieldType = dbaseField.fieldType
    if (C == fieldType) {
      typeClass = classOf[String]
    } else if (N == fieldType) {
      // Whole-number N columns shorter than 10 digits map to Integer, longer ones to Long, and any
      // decimals map to Double; length 9 gives Integer, 19 gives Long.
      if (dbaseField.decimalCount == 0) {
        if (dbaseField.fieldLength < 10)
          typeClass = classOf[Integer]
        else
          typeClass = classOf[java.lang.Long]
      } else {
        typeClass = classOf[java.lang.Double]
      }
    } else if (F == fieldType) {
      typeClass = classOf[java.lang.Double]
    } else if (L == fieldType) {
      typeClass = classOf[java.lang.Boolean]
    } else if (D == fieldType) {
      typeClass = classOf[java.util.Date]
    } else if (AT == fieldType) {
      typeClass = classOf[Timestamp]
    } else {
      // Any type letter not matched above, including lower-case ones from a file, is treated as
      // String.
      typeClass = classOf[String]
    }
    typeClass
  }

  /**
   * Pairs a JSON reader and writer so the private fields of a header can travel as text and be
   * rebuilt.
   */
  class DbaseFileHeaderSerializer extends CustomSerializer[DbaseFileHeader](implicit format => (
    {
      // The match needs these seven keys first and in exactly this order, which is the order the
      // writer below emits; extra keys such as charset may follow.
      case d @ JObject(JField("date",JInt(timestamp)) ::
              JField("recordCnt", JInt(recordCnt)) ::
              JField("fieldCnt", JInt(fieldCnt)) ::
              JField("recordLength", JInt(recordLength)) ::
              JField("headerLength", JInt(headerLength)) ::
              JField("largestFieldSize", JInt(largestFieldSize)) ::
              JField("fields", JArray(fieldJObjects)) :: _) =>

          var charset:Charset = null
          // A missing or null charset leaves it null, so a rebuilt header chooses its charset
          // again on read or write.
          d \ "charset" match {
            case JNothing | JNull =>
            case v:JValue =>
              charset = Charset.forName(v.extract[String])
          }

          val fields = fieldJObjects.map(fieldJObject => {
            //字段类型
            var fieldClz:Class[_] = null
            // fieldClass is optional and resolved with Class.forName, so the named class must be
            // loadable where the JSON is read.
            fieldJObject \ "fieldClass" match {
              case JNothing | JNull =>
              case v:JValue => fieldClz = Class.forName(v.extract[String])
            }
            new DbaseField(
              (fieldJObject \ "fieldName").extract[String],
              (fieldJObject \ "fieldType").extract[Int].toChar,
              (fieldJObject \ "fieldDataAddress").extract[Int],
              (fieldJObject \ "fieldLength").extract[Int],
              (fieldJObject \ "decimalCount").extract[Int],
              fieldClz)
          })
          val dbaseFileHeader = new DbaseFileHeader(charset)
          // Assigns private state directly instead of replaying addColumn, so addresses and
          // lengths are restored exactly as saved.
          dbaseFileHeader.date = new Date(timestamp.longValue())
          dbaseFileHeader.recordCnt = recordCnt.intValue()
          dbaseFileHeader.fieldCnt = fieldCnt.intValue()
          dbaseFileHeader.recordLength = recordLength.intValue()
          dbaseFileHeader.headerLength = headerLength.intValue()
          dbaseFileHeader.largestFieldSize = largestFieldSize.intValue()
          dbaseFileHeader.fields = fields.toArray
          dbaseFileHeader
    },
    {
      case x: DbaseFileHeader =>
        // fieldType is emitted from a Char, and the reader extracts it as an integer and turns it
        // back into a Char.
        val fields = x.fields.toList.map(field => {
          var result =
            ("fieldName" -> field.fieldName) ~
              ("fieldType" -> field.fieldType) ~
              ("fieldDataAddress" -> field.fieldDataAddress) ~
              ("fieldLength" -> field.fieldLength) ~
              ("decimalCount" -> field.decimalCount)
          if (field.fieldClass != null) {
            result = result ~ ("fieldClass" -> field.fieldClass.getName)
          }
          result
        })

        var jObject = ("date" -> x.date.getTime) ~
          ("recordCnt" -> x.recordCnt) ~
          ("fieldCnt" -> x.fieldCnt) ~
          ("recordLength" -> x.recordLength) ~
          ("headerLength" -> x.headerLength) ~
          ("largestFieldSize" -> x.largestFieldSize) ~
          ("fields" -> fields)

        // Written only when set, which matches the optional handling in the reader.
        if (x.getCharset != null)
          jObject = jObject ~ ("charset" -> x.getCharset.toString)
        jObject
    }
  ))

  /**
   * Registers the custom serializer on default formats for each call, since the writer depends on
   * it.
   */
  def serialize(dbaseFileHeader: DbaseFileHeader):String = {
    implicit val formats = org.json4s.DefaultFormats + new DbaseFileHeaderSerializer()
    Serialization.write(dbaseFileHeader)
  }

  /**
   * Input must follow the key order that serialize produces, or the custom reader will not match.
   */
  def deserialize(dbfHeaderString:String):DbaseFileHeader = {
    implicit val formats = org.json4s.DefaultFormats + new DbaseFileHeaderSerializer()
    Serialization.read[DbaseFileHeader](dbfHeaderString)
  }

  def apply(sft: SimpleFeatureType, charset: Charset,
            recordCnt: Int): DbaseFileHeader = {
    // Columns are appended in attribute order, so their data addresses follow the feature type's
    // attribute order.
    val header = new DbaseFileHeader(charset)

    val limit = sft.getAttributeCount
    var i = 0
    while (i < limit) {
      val aType = sft.getDescriptor(i)
      val colType = aType.getType.getBinding
      val colName = aType.getLocalName

      var fieldLen = FeatureTypes.getFieldLength(aType)
      // A reported length of -1 is treated as 255 before any per-type cap is applied.
      if (fieldLen == -1) fieldLen = 255

      if (colType == classOf[java.lang.Integer] || colType == classOf[Int] ||
        colType == classOf[java.lang.Short] || colType == classOf[Short] ||
        colType == classOf[java.lang.Byte] || colType == classOf[Byte]) {
        // Capping small integer types at 9 digits makes getJavaClass map them back to Integer.
        header.addColumn(colName, 'N', Math.min(fieldLen, 9), 0)
      }
      else if (colType == classOf[java.lang.Long] || colType == classOf[Long]) {
        // Longs get up to 19 digits, which getJavaClass maps to Long; addColumn only warns when
        // this exceeds 18.
        header.addColumn(colName, 'N', Math.min(fieldLen, 19), 0)
      }
      else if (colType == classOf[BigInteger] || colType == classOf[BigInt]) {
        header.addColumn(colName, 'N', Math.min(fieldLen, 33), 0)
      }
      else if (colType == classOf[java.lang.Float] || colType == classOf[Float]) {
        val l = Math.min(fieldLen, 24)
        // Decimals are the length minus two, capped at 15; an unlimited length gives 24 digits
        // with 15 decimals.
        val d = Math.min(Math.max(l - 2, 0), 15)
        header.addColumn(colName, 'N', l, d)
      }
      else if (colType == classOf[java.lang.Double] || colType == classOf[Double]) {
        val l = Math.min(fieldLen, 33)
        val d = Math.min(Math.max(l - 2, 0), 15)
        header.addColumn(colName, 'N', l, d)
      }
      else if (classOf[Number].isAssignableFrom(colType)) {
        // Number, use a big field
        val l = Math.min(fieldLen, 33)
        // Other Number types keep all but two digits as decimals with no 15 cap, so 33 digits give
        // 31 decimals.
        val d = Math.max(l - 2, 0)
        header.addColumn(colName, 'N', l, d)
      }
      //类型为时间类型
      else if (classOf[java.util.Date].isAssignableFrom(colType)
        || classOf[Calendar].isAssignableFrom(colType)) {
        // The requested length is passed through, but addColumn always makes date columns 8 bytes.
        header.addColumn(colName, 'D', fieldLen, 0)
      }
      else if (colType == classOf[java.lang.Boolean] || colType == classOf[Boolean]) {
        // Booleans always take a single byte.
        header.addColumn(colName, 'L', 1, 0)
      }
      else if (classOf[org.locationtech.jts.geom.Geometry].isAssignableFrom(colType) ||
        colType == classOf[Array[Byte]]) {
        //几何与二进制字段不写入dbf
      }
      else {
        // Every remaining type is stored as text, capped at 254 bytes. Geometry and byte-array
        // attributes get no column, so the column count can be lower than the attribute count.
        header.addColumn(colName, 'C', Math.min(254, fieldLen), 0)
      }

      i += 1
    }

    // The record count comes from the caller because nothing in the feature type provides it.
    header.setNumRecords(recordCnt)
    header
  }
}
