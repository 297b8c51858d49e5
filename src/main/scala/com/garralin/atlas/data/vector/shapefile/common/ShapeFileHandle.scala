/*
 * Reads and writes the side files of a shapefile (dbf and shp headers, prj projection text, cpg
 * charset) and builds a feature schema from them. Each read or write helper wraps its stream in
 * WithClose, so it is used for one call and then closed. getSchema combines the results: dbf field
 * definitions become attributes, the shp header gives the envelope and shape type, and the prj WKT
 * gives the CRS. The geometry attribute always comes first, followed by the dbf columns in their
 * file order.
 */
package com.garralin.atlas.data.vector.shapefile.common

import java.nio.charset.{Charset, StandardCharsets}

import com.garralin.atlas.common.io.{StandardInput, StandardOutput}
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.common.utils.{CollectionUtils, StringUtils}
import com.garralin.atlas.common.`with`.WithClose
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.vector.common.crs.{SRID_WKT_TO_CRS,WKT_TO_SRID}
import com.garralin.atlas.data.vector.common.feature.sft.{RichSimpleFeatureType, SimpleFeatureTypeUtils}
import com.garralin.atlas.data.vector.serialization.common.GeometryType
import com.garralin.atlas.data.vector.shapefile.common.cpg.{CpgReader, CpgWriter}
import com.garralin.atlas.data.vector.shapefile.common.dbf.DbaseFileHeader
import com.garralin.atlas.data.vector.shapefile.common.prj.{PrjReader, PrjWriter}
import com.garralin.atlas.data.vector.shapefile.common.shp.ShpHeader
import org.locationtech.jts.geom.Envelope
import org.opengis.feature.simple.SimpleFeatureType
import org.opengis.feature.`type`.AttributeDescriptor
import org.opengis.referencing.crs.CoordinateReferenceSystem

object ShapeFileHandle extends LazyLogging {
  val SHP_FIELD = "shape"

  def readDbaseFileHeader(dbaseFileHeader: DbaseFileHeader, standardInput: StandardInput): Unit = {
    // WithClose closes the input once the header has been read, so a header cannot be read twice
    // from the same stream.
    WithClose(standardInput) { _ =>
      dbaseFileHeader.readHeader(standardInput)
    }
  }

  def readShpFileHeader(shpHeader: ShpHeader, standardInput: StandardInput): Unit = {
    WithClose(standardInput) { _ =>
      shpHeader.read(standardInput)
    }
  }

  def readPrj(standardInput: StandardInput): String = {
    WithClose(standardInput) { _ =>
      PrjReader.read(standardInput)
    }
  }

  def writePrj(crs: CoordinateReferenceSystem, standardOutput: StandardOutput): Unit = {
    WithClose(standardOutput) { _ =>
      PrjWriter.write(crs, standardOutput)
    }
  }

  def readCharset(standardInput: StandardInput): Charset = {
    WithClose(standardInput) { _ =>
      CpgReader.read(standardInput)
    }
  }

  def writeCharset(standardOutput: StandardOutput): Unit = {
    WithClose(standardOutput) { _ =>
      // The written cpg always declares UTF-8, whatever charset was read for the source data.
      CpgWriter.write(standardOutput,StandardCharsets.UTF_8)
    }
  }

  def getSchema(storageName: AtlasDataName,
                dbaseFileHeader: DbaseFileHeader,
                shpHeader: ShpHeader,
                wkt: String): SimpleFeatureType = {
    val fields = dbaseFileHeader.getFields

    val userdata = new java.util.HashMap[Object, Object]
    val envelope: Envelope = shpHeader.getEnvelope
    val dimension = GeometryType.getGeometryDimension(shpHeader.getShapeType)
    val zm = GeometryType.getGeometryZM(shpHeader.getShapeType)
    //获取crs
    logger.debug("start get crs time : " + System.currentTimeMillis())
    // The CRS is resolved from both the SRID found in the WKT and the WKT itself.
    val srid = WKT_TO_SRID(wkt)
    val crs = SRID_WKT_TO_CRS(srid,wkt)
    logger.debug("end get crs time : " + System.currentTimeMillis())
    // The geometry name starts from SimpleFeatureTypeUtils.SHP_FIELD and is made unique against
    // the dbf field names, so a dbf column with the same name does not clash with it.
    val geometryDescriptor = SimpleFeatureTypeUtils.createGeometryDescriptor(
      StringUtils.getUniqueStringFromSeq(SimpleFeatureTypeUtils.SHP_FIELD, fields.map(_.fieldName)),
      userdata,
      crs,
      envelope)

    val attributeDescriptors: Array[AttributeDescriptor] =
      // There is one slot more than there are dbf fields: slot 0 holds the geometry and dbf field
      // i goes to slot i+1. With no fields, only the geometry is present.
      new Array[AttributeDescriptor](fields.length + 1)
    attributeDescriptors(0) = geometryDescriptor
    //组装字段属性
    if (CollectionUtils.nonEmpty(dbaseFileHeader.getFields)) {
      for (index <- 0 until fields.length) {
        // The field class is looked up by the same index, so each descriptor keeps the type of its
        // dbf column.
        val fieldClass = dbaseFileHeader.getFieldClass(index)
        val defaultValue = SimpleFeatureTypeUtils.getDefaultValue(fieldClass)
        val field = fields(index)
        attributeDescriptors(index + 1) = SimpleFeatureTypeUtils.createAttributeDescriptor(
          field.fieldName,
          fieldClass,
          null,
          defaultValue,
          field.fieldLength
        )
      }
    }
    val nSft =
      SimpleFeatureTypeUtils.createSimpleFeatureType(storageName, attributeDescriptors, geometryDescriptor.getLocalName)
    // Dimension and zm are packed into one value, with zm added into the low two bits. For
    // example, dimension 2 and zm 1 give (2<<2)+1 = 9.
    RichSimpleFeatureType(nSft).setGeometryDimension((dimension << 2) + zm)
    nSft
  }
}
