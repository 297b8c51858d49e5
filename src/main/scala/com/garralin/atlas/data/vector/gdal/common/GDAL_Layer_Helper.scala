/*
 * Layer work on an open GDAL data source: checks, deletion by name, creation with fields, and
 * writing one feature from attribute values and a JTS geometry. Layer names match without regard
 * to case, as geodatabase names do.
 */
package com.garralin.atlas.data.vector.gdal.common

import java.util.Calendar

import com.garralin.atlas.common.error.{ExistException, IoException, NotSupportException}
import org.apache.commons.lang3.StringUtils
import org.gdal.gdal.gdal
import org.gdal.ogr.{DataSource, Feature, FieldDefn, Layer, ogr}
import org.gdal.osr.SpatialReference
import org.locationtech.jts.geom._
import org.locationtech.jts.io.WKBWriter

object GDAL_Layer_Helper {
  /**
   * 判断数据源是否支持创建图层
   */
  def testCreateLayer(ds: DataSource): Unit = {
    // Fails early with NotSupportException, so createLayer never asks a data source that reports
    // no layer creation support to create a layer.
    if (!ds.TestCapability(ogr.ODsCCreateLayer)) {
      throw NotSupportException(s"数据源 ${ds.GetName()} 不支持创建图层!")
    }
  }

  /**
   * 删除同名图层，不强制写入时图层已存在则抛出异常
   */
  def deleteLayerIfExist(ds: DataSource, layerName: String, writeForce: Boolean): Unit = {
    // The layer is searched by index because DeleteLayer needs an index. Only the first match
    // ignoring case is found, so if both Roads and ROADS exist, only one of them is removed.
    val index = (0 until ds.GetLayerCount()).find(i => StringUtils.equalsIgnoreCase(ds.GetLayerByIndex(i).GetName(), layerName))
    if (index.isDefined) {
      // Without writeForce, an existing layer is an error and nothing is deleted.
      if (!writeForce) {
        throw ExistException(s"图层已存在:$layerName")
      }
      if (ds.DeleteLayer(index.get) != ogr.OGRERR_NONE) {
        throw IoException(s"GDAL无法删除图层:$layerName ${gdal.GetLastErrorMsg()}")
      }
    }
  }

  /**
   * 获取图层，不存在时返回null
   */
  def getLayer(ds: DataSource, layerName: String): Layer = ds.GetLayerByName(layerName)

  /**
   * 创建图层及其字段
   * @param srs 坐标系，可以为null
   * @param fields 字段名称、字段类型及长度
   */
  def createLayer(ds: DataSource, layerName: String, srs: SpatialReference, geomBinding: Class[_],
                  fields: Seq[(String, Class[_], Int)]): Layer = {
    testCreateLayer(ds)
    // An empty options vector leaves the driver's default creation options. A null geomBinding
    // makes a layer with no geometry (wkbNone).
    val layer = ds.CreateLayer(layerName, srs, getGeometryType(geomBinding), new java.util.Vector[String]())
    if (layer == null) {
      throw IoException(s"GDAL无法创建图层:$layerName")
    }
    // Fields are created in the given order. A width is set only for string fields with a positive
    // width, so ("name", classOf[String], 50) gets width 50 while an Integer field ignores its
    // width. The 1 passed to CreateField lets the driver adjust a definition it cannot store
    // exactly.
    fields.foreach { case (name, binding, width) =>
      val fieldDefn = new FieldDefn(name, getFieldType(binding))
      if (width > 0 && fieldDefn.GetFieldType() == ogr.OFTString) fieldDefn.SetWidth(width)
      if (layer.CreateField(fieldDefn, 1) != ogr.OGRERR_NONE) {
        throw IoException(s"GDAL无法创建字段:$name")
      }
    }
    layer
  }

  /**
   * 写入一个要素，图层中没有的字段被忽略
   */
  def createFeature(layer: Layer, values: Seq[(String, Any)], geometry: Geometry): Unit = {
    // Values are matched to fields by name through the layer definition, so their order need not
    // follow the layer's field order.
    val defn = layer.GetLayerDefn()
    val feature = new Feature(defn)
    try {
      values.foreach { case (name, value) =>
        val index = defn.GetFieldIndex(name)
        if (index >= 0) setField(feature, index, value)
      }
      if (geometry != null) {
        // The JTS geometry is passed to OGR as WKB; a null geometry leaves the feature without
        // one.
        feature.SetGeometry(ogr.CreateGeometryFromWkb(new WKBWriter().write(geometry)))
      }
      if (layer.CreateFeature(feature) != ogr.OGRERR_NONE) {
        throw IoException(s"GDAL无法写入图层 ${layer.GetName()} 的要素 ${gdal.GetLastErrorMsg()}")
      }
    } finally {
      // The native feature is released whether the write succeeded or threw.
      feature.delete()
    }
  }

  /**
   * The order of the cases matters. Integer, Short and Byte are written as int and Long as a
   * 64-bit value before the general Number case, which writes Double, Float, BigDecimal and any
   * other number as a double. Booleans become 1 or 0, and any other value is written as its
   * toString.
   */
  private def setField(feature: Feature, index: Int, value: Any): Unit = {
    value match {
      case null => feature.SetFieldNull(index)
      case v: java.lang.Integer => feature.SetField(index, v.intValue())
      case v: java.lang.Short => feature.SetField(index, v.intValue())
      case v: java.lang.Byte => feature.SetField(index, v.intValue())
      case v: java.lang.Long => feature.SetField(index, v.longValue())
      case v: java.lang.Number => feature.SetField(index, v.doubleValue())
      case v: java.lang.Boolean => feature.SetField(index, if (v) 1 else 0)
      // The date is split in the JVM's default time zone. Calendar months start at 0, hence the
      // +1, and milliseconds fold into fractional seconds: 12 s 500 ms gives 12.5. The final 0
      // leaves the OGR time zone flag unknown.
      case v: java.util.Date =>
        val c = Calendar.getInstance()
        c.setTime(v)
        feature.SetField(index, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
          c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND) + c.get(Calendar.MILLISECOND) / 1000f, 0)
      case v => feature.SetField(index, v.toString)
    }
  }

  /**
   * Matches setField: Boolean is stored as an integer, Long as a 64-bit integer and other numbers
   * as reals. java.sql.Date is a subclass of java.util.Date, so it is tested first to get a
   * date-only field; other dates get date-time, and anything else becomes a string.
   */
  private def getFieldType(binding: Class[_]): Int = {
    if (classOf[java.lang.Integer].isAssignableFrom(binding) || classOf[java.lang.Short].isAssignableFrom(binding)
      || classOf[java.lang.Byte].isAssignableFrom(binding) || classOf[java.lang.Boolean].isAssignableFrom(binding)) ogr.OFTInteger
    else if (classOf[java.lang.Long].isAssignableFrom(binding)) ogr.OFTInteger64
    else if (classOf[java.lang.Number].isAssignableFrom(binding)) ogr.OFTReal
    else if (classOf[java.sql.Date].isAssignableFrom(binding)) ogr.OFTDate
    else if (classOf[java.util.Date].isAssignableFrom(binding)) ogr.OFTDateTime
    else ogr.OFTString
  }

  /**
   * A null binding gives a layer with no geometry. Plain Geometry, GeometryCollection and any
   * other class give wkbUnknown, which lets the layer hold any geometry type.
   */
  private def getGeometryType(binding: Class[_]): Int = {
    if (binding == null) ogr.wkbNone
    else if (classOf[MultiPoint].isAssignableFrom(binding)) ogr.wkbMultiPoint
    else if (classOf[Point].isAssignableFrom(binding)) ogr.wkbPoint
    else if (classOf[MultiLineString].isAssignableFrom(binding)) ogr.wkbMultiLineString
    else if (classOf[LineString].isAssignableFrom(binding)) ogr.wkbLineString
    else if (classOf[MultiPolygon].isAssignableFrom(binding)) ogr.wkbMultiPolygon
    else if (classOf[Polygon].isAssignableFrom(binding)) ogr.wkbPolygon
    else ogr.wkbUnknown
  }
}
