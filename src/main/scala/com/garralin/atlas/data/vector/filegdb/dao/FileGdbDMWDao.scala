/*
 * Writes a vector dataset into one layer of a File Geodatabase through GDAL's OpenFileGDB driver.
 * partition makes the layer when the geodatabase lacks it, with the fields, geometry type and
 * coordinate system of the output schema, and gives one parameter map per dataset partition.
 * writeCreate and writeAppend both append a partition's features to that layer: an overwrite has
 * already dropped the old layer in FileGdbStorageInfo.createSchema. A geodatabase takes one writer
 * at a time, so partitions writing to the same one wait for each other.
 */
package com.garralin.atlas.data.vector.filegdb.dao

import java.util.concurrent.ConcurrentHashMap

import com.garralin.atlas.common.error.{IoException, NotFoundException, NotSupportException}
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.data.AtlasDataModelWDao
import com.garralin.atlas.data.common.dataset.{AtlasDataSet, AtlasResultMetadata}
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.vector.common.crs.FIND_SRID
import com.garralin.atlas.data.vector.gdal.common.{GDAL_DataSource_Helper, GDAL_Driver_Helper, GDAL_Layer_Helper}
import com.garralin.atlas.dataset.vector.common.AtlasVectorDataSet.RichAtlasVectorDataSetParams
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorResultMetadata
import com.garralin.atlas.data.vector.common.feature.sf.Transform
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import com.garralin.atlas.index.common.AtlasIndex
import org.apache.commons.lang3.StringUtils
import org.gdal.ogr.{DataSource, Layer}
import org.gdal.osr.SpatialReference
import org.geotools.feature.FeatureTypes
import org.locationtech.jts.geom.{Envelope, Geometry, Lineal, MultiLineString, MultiPoint, MultiPolygon, Point, Polygonal}
import org.opengis.feature.`type`.GeometryDescriptor
import org.opengis.feature.simple.SimpleFeature

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.util.Try

/**
 * filegdb矢量数据写入（GDAL）
 */
abstract class FileGdbDMWDao[F](storageParams: Map[String, String]) extends AtlasDataModelWDao with LazyLogging {
  // Requires a FileSystemStorageInfo, which supplies _getStoragePath and _mergePath for locating
  // the geodatabase.
  this: FileSystemStorageInfo[F] =>

  /**
   * These casts run at construction, so a non-vector schema fails as soon as the DAO is made.
   */
  private val storageVectorSchema = storageSchema.asInstanceOf[AtlasVectorSchema]
  private val createVectorSchema = createSchema.asInstanceOf[AtlasVectorSchema]

  protected def _getCompletePath(path: String): String

  /**
   * 没有设置图层名称时（仅追加写入），使用数据集名称作为图层名称
   */
  val layerName: String = if (StringUtils.isNotEmpty(storageDataName.localName)) storageDataName.localName
  else storageVectorSchema.getDataName().localName

  /**
   * Both write modes ignore their params and run the same append.
   */
  override def writeAppend[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata = write(data)

  override def writeCreate[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata = write(data)

  override def updateIndex[Q, R](atlasIndex: AtlasIndex[Q, R]): Unit = {
    throw NotSupportException(s"不支持更新索引")
  }

  /**
   * 创建图层（不存在时），按数据集分区写入
   */
  override def partition[Q, R, T](dataSet: AtlasDataSet[Q, R, T], partitionParam: Map[String, String]): Seq[Map[String, String]] = {
    // Any partition mode is rejected; only the dataset's own partitioning is used.
    partitionParam.getPartitionMode match {
      case Some(mode) => throw NotSupportException(s"不支持的分区方式:$mode")
      case None =>
    }
    // 几何类型未知时，由写入的第一个要素创建图层
    if (getGeometryBinding(null) != classOf[Geometry]) {
      withDataSource(ds => {
        if (GDAL_Layer_Helper.getLayer(ds, layerName) == null) createLayer(ds, null)
      })
    }
    // Dataset partition keys are merged over partitionParam, so they win on a clash.
    dataSet.partition(Map(), -1).map(params => partitionParam ++ params)
  }

  private def write[T](data: Iterator[T]): AtlasResultMetadata = {
    // An empty partition opens nothing, so it never creates the layer.
    if (!data.hasNext) {
      return AtlasVectorResultMetadata.getInitMetadata
    }
    // Values come out in the create schema's attribute order, which the descriptors below are
    // indexed by.
    val transform = Transform.getTransform(storageVectorSchema, createVectorSchema)
    val descriptors = createVectorSchema.getAttributeDescriptors.asScala
    withDataSource(ds => {
      var layer = GDAL_Layer_Helper.getLayer(ds, layerName)
      var n = 0
      val envelope = new Envelope()
      // Stay at -1 and 0 when every geometry written is null.
      var dimension = -1
      var geoType: Byte = 0x00
      while (data.hasNext) {
        val sf = data.next().asInstanceOf[SimpleFeature]
        val values = transform.eval(sf.getAttributes.asScala)
        // 仅写入第一个几何字段
        var geometry: Geometry = null
        val fields = ArrayBuffer[(String, Any)]()
        descriptors.indices.foreach(i => descriptors(i) match {
          // Later geometry attributes are neither written as geometry nor as fields.
          case _: GeometryDescriptor => if (geometry == null) geometry = values(i).asInstanceOf[Geometry]
          case descriptor => fields.append((descriptor.getLocalName, values(i)))
        })
        // Reached only when partition left the layer uncreated; the first feature's geometry,
        // possibly null, then decides the layer type.
        if (layer == null) {
          layer = createLayer(ds, geometry)
        }
        GDAL_Layer_Helper.createFeature(layer, fields, geometry)
        n += 1
        if (geometry != null) {
          envelope.expandToInclude(geometry.getEnvelopeInternal)
          geoType = AtlasVectorResultMetadata.mergeGeometryClass(AtlasVectorResultMetadata.getGeoType(geometry), geoType)
          dimension = Math.max(dimension, geometry.getDimension)
        }
      }
      AtlasVectorResultMetadata(canMerge = true, envelope, n, dimension, geoType)
    })
  }

  /**
   * 打开gdb数据源执行操作并写入磁盘，同一个gdb同时只有一个写入
   */
  private def withDataSource[A](fn: DataSource => A): A = {
    // The namespace is the geodatabase directory under the storage root, so it must be set.
    if (StringUtils.isEmpty(storageDataName.nameSpace)) {
      throw NotFoundException("请指定命名空间!")
    }
    val completePath = _getCompletePath(_mergePath(_getStoragePath(storageParams), storageDataName.nameSpace))
    // Locks are per JVM and never removed from the map, so writers in other processes are not held
    // back.
    FileGdbDMWDao.LOCKS.computeIfAbsent(completePath, _ => new Object).synchronized {
      val driver = GDAL_Driver_Helper.GetOgrDriverByName(FileGdbDMWDao.GDAL_DRIVER)
      val ds = GDAL_DataSource_Helper.getDataSource(driver, completePath)
      if (ds == null) {
        throw IoException(s"GDAL无法获取到 $completePath 中的数据源")
      }
      try {
        val result = fn(ds)
        // Synced only when fn returns normally; on an exception the data source is still released.
        GDAL_DataSource_Helper.syncToDisk(ds)
        result
      } finally {
        // Failures releasing the native data source are swallowed so they do not hide fn's result
        // or exception.
        Try(ds.delete())
      }
    }
  }

  private def createLayer(ds: DataSource, sample: Geometry): Layer = {
    val fields = createVectorSchema.getAttributeDescriptors.asScala.filterNot(_.isInstanceOf[GeometryDescriptor])
      .map(d => (d.getLocalName, d.getType.getBinding, FeatureTypes.getFieldLength(d)))
    GDAL_Layer_Helper.createLayer(ds, layerName, getSpatialReference, getGeometryBinding(sample), fields)
  }

  /**
   * 几何字段没有具体类型时，按照结构中记录的几何维度或者样例几何确定图层类型（线、面为多部件）
   */
  private def getGeometryBinding(sample: Geometry): Class[_] = {
    val geometryDescriptor = createVectorSchema.getGeometryDescriptor
    if (geometryDescriptor == null) {
      null
    } else if (geometryDescriptor.getType.getBinding != classOf[Geometry]) {
      geometryDescriptor.getType.getBinding
    } else {
      (createVectorSchema.getGeometryDimension.filter(_ >= 0).map(_ >> 2), sample) match {
        // Single points stay Point while lines and polygons become multi types; MultiPoint does
        // not match Point and takes its own case.
        case (Some(0), _) | (None, _: Point) => classOf[Point]
        case (Some(1), _) | (None, _: Lineal) => classOf[MultiLineString]
        case (Some(2), _) | (None, _: Polygonal) => classOf[MultiPolygon]
        case (None, _: MultiPoint) => classOf[MultiPoint]
        case _ => classOf[Geometry]
      }
    }
  }

  private def getSpatialReference: SpatialReference = {
    val crs = createVectorSchema.getCoordinateReferenceSystem
    if (crs == null) {
      null
    } else {
      val srs = new SpatialReference()
      val srid = Try(FIND_SRID(crs)).getOrElse(-1)
      // ImportFromEPSG returns nonzero on failure, and then the CRS is imported from its WKT
      // instead.
      if (srid <= 0 || srs.ImportFromEPSG(srid) != 0) {
        srs.ImportFromWkt(crs.toWKT)
      }
      srs
    }
  }

  override def afterWrite[Q, R, T](dataSet: AtlasDataSet[Q, R, T], arm: AtlasResultMetadata): Unit = {
    if (dataSet != null)
      dataSet.clearTempData()
  }
}

object FileGdbDMWDao {
  val GDAL_DRIVER = "OpenFileGDB"

  /**
   * One lock object per complete geodatabase path, kept for the life of the process.
   */
  private val LOCKS = new ConcurrentHashMap[String, Object]()
}
