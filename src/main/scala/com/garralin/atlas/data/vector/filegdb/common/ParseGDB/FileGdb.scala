/*
 * Reads vector layers stored as paired gdbtable/gdbtablx inputs and turns their rows into
 * SimpleFeatures. The a00000001 table pair acts as a catalog that maps layer names to file base
 * names. getSchema builds a feature type from a layer's headers and stores both serialized headers
 * in its user data. getRowIterator then opens a row range over the same pair, and the two
 * feature-iterator methods convert those rows through a Transform and a Filter, either eagerly
 * into a buffer or lazily with cleanup at the end.
 */
package com.garralin.atlas.data.vector.filegdb.common.ParseGDB

import com.garralin.atlas.common.error.{NotFoundException, NotSupportException}
import com.garralin.atlas.common.io.StandardInput
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.vector.common.feature.sf.{SimpleFeatureBuilderUtils, Transform}
import com.garralin.atlas.data.vector.common.feature.sft.{RichSimpleFeatureType, SimpleFeatureTypeUtils}
import com.garralin.atlas.data.vector.filegdb.common.ParseGDB.field.HeaderFieldParser.GDBType
import com.garralin.atlas.data.vector.filegdb.common.ParseGDB.index.{GDBIndex, GDBIndexHeader}
import com.garralin.atlas.data.vector.filegdb.common.ParseGDB.table.{GDBTable, GDBTableHeader, GDBTableIterator}
import com.garralin.atlas.data.vector.serialization.esri.filegdb.FileGdbGeometryDeserializer.GDBGeometryMeta
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}
import org.opengis.feature.`type`.GeometryDescriptor
import org.opengis.filter.Filter

import scala.collection.mutable.ArrayBuffer
import scala.util.Try

object FileGdb extends LazyLogging {
  /**
   * User-data keys under which getSchema stores the serialized table and index headers, so readers
   * can rebuild them from the schema alone.
   */
  object HeaderOpt {
    val GDB_TABLE_HEADER = "atlas.data.vector.filegdb.table.header"
    val GDB_TABLX_HEADER = "atlas.data.vector.filegdb.tablx.header"
  }

  val TABLE_SUFFIX = "gdbtable"
  val TABLX_SUFFIX = "gdbtablx"

  /**
   * File names of the catalog table pair; A1_ID_INDEX and A1_NAME_INDEX are the column positions
   * of the id and the layer name within each catalog row.
   */
  val A1_TABLE = s"a00000001.${TABLE_SUFFIX}"
  val A1_TABLX = s"a00000001.${TABLX_SUFFIX}"
  val A1_ID_INDEX = 0
  val A1_NAME_INDEX = 1

  /**
   * Throws NotFoundException listing every catalog name when layerName is absent, rather than
   * returning null.
   */
  def getFileName(a1tableInput:StandardInput,a1tablxInput:StandardInput,layerName:String):String={
    val catalogs = catalogTable(a1tableInput,a1tablxInput)
    catalogs.getOrElse(layerName, {
      val msg = s"不存在图层:${layerName}, 请在以下图层中选择:${catalogs.keySet.mkString(",")}"
      throw new NotFoundException(msg)
    })
  }

  /**
   * Returns layer name to file base name, built from the catalog rows. If two rows share a name,
   * toMap keeps the last one.
   */
  def catalogTable(a1tableInput:StandardInput,a1tablxInput:StandardInput): Map[String, String] = {
    // Both inputs are rewound because a caller may already have read from them, and the headers
    // must be parsed from offset zero.
    if(a1tableInput.position()!=0)
      a1tableInput.seek(0)
    if(a1tablxInput.position()!=0)
      a1tablxInput.seek(0)

    val gdbTableHeader = GDBTableHeader.readHeader(a1tableInput)
    val gdbTablxHeader = GDBIndexHeader.readHeader(a1tablxInput)
    val gdbTablx = new GDBIndex(a1tablxInput, gdbTablxHeader)

    val gdbTable = new GDBTable(a1tableInput, gdbTableHeader)
    // Rows with id 8 or below are dropped. The id is formatted as eight lowercase hex digits: id 9
    // gives "a00000009" and id 42 gives "a0000002a".
    gdbTable.rows(gdbTablx).filter(_(A1_ID_INDEX).asInstanceOf[Int] > 8)
      .map(array => array(A1_NAME_INDEX).asInstanceOf[String] -> "a%08x".format(array(A1_ID_INDEX).asInstanceOf[Int]))
      .toMap
  }

  /**
   * Unlike catalogTable, this does not rewind, so both inputs must already be at offset zero. head
   * fails if the table has no geometry field.
   */
  def getSchema(tableInput:StandardInput,tablxInput:StandardInput,storageName:AtlasDataName):SimpleFeatureType={
    val gTableHeader = GDBTableHeader.readHeader(tableInput)
    val gIndexHeader = GDBIndexHeader.readHeader(tablxInput)

    val sft = SimpleFeatureTypeUtils.createSimpleFeatureType(storageName, gTableHeader.attributeDescriptors,gTableHeader.attributeDescriptors.filter(_.isInstanceOf[GeometryDescriptor]).head.getLocalName)
    // The feature count comes from the index header's maxRows, not from a row scan.
    sft.setCount(gIndexHeader.maxRows)

    sft.getUserData.put(HeaderOpt.GDB_TABLE_HEADER,GDBTableHeader.serialize(gTableHeader))
    sft.getUserData.put(HeaderOpt.GDB_TABLX_HEADER,GDBIndexHeader.serialize(gIndexHeader))

    // Geometry type codes 1 and 2 collapse to 0, 3 maps to 1 and 4 maps to 2; any other code
    // throws NotSupportException.
    val fType =
      Integer.parseInt(sft.getGeometryDescriptor.getUserData.get(GDBGeometryMeta.GEOMETRY_TYPE).toString) match {
        case 1 | 2 => 0 //点
        case 3 => 1 //线
        case 4 => 2 //面
        case a => throw new NotSupportException(s"不支持当前图斑类型:$a")
      }

    // Bit 1 is set when a Z origin is present and bit 0 when an M origin is present, so Z only
    // gives 2 and Z plus M gives 3.
    val zm = (((if (sft.getGeometryDescriptor.getUserData.containsKey(GDBGeometryMeta.Z_ORIG))
      1
    else
      0) << 1) +
      (if (sft.getGeometryDescriptor.getUserData.containsKey(GDBGeometryMeta.M_ORIG))
        1
      else
        0))

    // The kind occupies the bits above the two zm bits: type 4 with Z only gives (2 << 2) + 2 =
    // 10.
    sft.setGeometryDimension((fType << 2) + zm)
    sft
  }

  /**
   * 获取gdb迭代器
   * 通过控制迭代器的读取顺序,来查询对应数据
   */
  def getRowIterator(tableInput:StandardInput,
                     tablxInput:StandardInput,
                     gdbTableHeader:GDBTableHeader,
                     gdbIndexHeader:GDBIndexHeader,
                     startAtRow: Int,
                     numRowsToRead: Int): GDBTableIterator ={
    val gdbTable = new GDBTable(tableInput, gdbTableHeader)
    val gdbTablx = new GDBIndex(tablxInput, gdbIndexHeader)
    // rows takes the count before the start row, the reverse of this method's parameter order.
    gdbTable.rows(gdbTablx, numRowsToRead, startAtRow)
  }

  /**
   * Drains the whole row iterator before returning, so memory grows with the number of features
   * that pass the filter.
   */
  def getSimpleFeatureIterator(sourceName:AtlasDataName,
                               targetSchema:SimpleFeatureType,
                               transform:Transform,
                               gdbTableHeader:GDBTableHeader,
                               gdbRowIterator: GDBTableIterator,
                               filter:Filter): Iterator[SimpleFeature] ={
    // Position of the OID column in each raw row; its value becomes the suffix of the feature id.
    val oidIndex = gdbTableHeader.fieldTypes.indexOf(GDBType.OID)

    val simpleFeatureBuilder = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(targetSchema)

    val buffer = new ArrayBuffer[SimpleFeature]()

    while (gdbRowIterator.hasNext) {
      val values = gdbRowIterator.next()
      val objectId = values(oidIndex).asInstanceOf[Int]
      val targetValues = transform.eval(values)
      val sf = SimpleFeatureBuilderUtils.createSimpleFeature(simpleFeatureBuilder,
        targetValues,
        s"${sourceName.nameSpace}_${sourceName.localName}.${objectId}")
      if(filter.evaluate(sf))
        buffer.append(sf)
    }
    buffer.iterator
  }

  def getSimpleFeatureStreamIterator(sourceName:AtlasDataName,
                                     targetSchema:SimpleFeatureType,
                                     transform:Transform,
                                     gdbTableHeader:GDBTableHeader,
                                     gdbRowIterator: GDBTableIterator,
                                     filterCondition:Filter,
                                     tableInput:StandardInput,
                                     tablxInput:StandardInput,
                                     monitorThread:Thread,
                                     flagMap:scala.collection.mutable.Map[String,Boolean],
                                     endMessage:String
                                    ): Iterator[SimpleFeature] ={
    val oidIndex = gdbTableHeader.fieldTypes.indexOf(GDBType.OID)
    val simpleFeatureBuilder = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(targetSchema)

    // Lazy variant that holds one look-ahead feature. Callers must call hasNext before each next,
    // because next reads currentSf with get and fails when it is empty.
    new Iterator[SimpleFeature] {
      //预读下一个要素
      var currentSf:Option[SimpleFeature] = None

      // Set only after normal exhaustion, so later hasNext calls return false without touching the
      // closed inputs.
      var finish = false

      def hasNext: Boolean = {
        if(finish)
          return false

        if(currentSf.isDefined)
          true
        else{
          do{
            try{
              if (gdbRowIterator.hasNext) {
                val values = gdbRowIterator.next()
                val objectId = values(oidIndex).asInstanceOf[Int]
                val targetValues = transform.eval(values)
                // A feature the filter rejects stays in currentSf until the loop overwrites it
                // with the next row.
                currentSf = Some(SimpleFeatureBuilderUtils.createSimpleFeature(simpleFeatureBuilder,
                  targetValues,
                  s"${sourceName.nameSpace}_${sourceName.localName}.${objectId}"))
                //当前要素通过过滤条件时,才认为是需要的要素,退出循环
                if(filterCondition.evaluate(currentSf.get))
                  return true
              }
              else {
                // On normal end the monitor thread is interrupted, both inputs are closed, the
                // progress flag is cleared and endMessage is logged. Each step is wrapped so that
                // one failure does not skip the rest.
                if(monitorThread!=null)
                  Try{monitorThread.interrupt()}
                Try(tableInput.close())
                Try(tablxInput.close())
                if(flagMap!=null)
                  flagMap("gdb.read.process") = false
                logger.info(endMessage)

                finish = true
                return false
              }
            }catch {
              // The same cleanup runs on any error before it is rethrown, but finish stays false.
              case ex:Throwable =>
                if(monitorThread!=null)
                  Try{monitorThread.interrupt()}
                Try(tableInput.close())
                Try(tablxInput.close())
                if(flagMap!=null)
                  flagMap("gdb.read.process") = false
                throw ex
            }
          } while(true)
          true
        }
      }

      def next(): SimpleFeature = {
        val sf = currentSf.get
        currentSf = None
        sf
      }
    }
  }
}
