/*
 * Answers management queries about a vector dataset. It casts the dataset's schema to
 * AtlasVectorSchema, then reads the coordinate system, the attribute list or the default geometry
 * field from it.
 */
package com.garralin.atlas.dataset.vector.manager

import com.garralin.atlas.data.vector.common.crs.{FIND_SRID, RichCRS}
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import com.garralin.atlas.data.vector.common.feature.sft.deencode.SimpleFeatureSpec
import com.garralin.atlas.dataset.common.manager.FieldInfo
import com.garralin.atlas.dataset.vector.common.{AtlasVectorDataSet, AtlasVectorSchema}
import org.locationtech.jts.geom.Envelope
import org.opengis.feature.simple.SimpleFeature
import org.opengis.referencing.crs.CoordinateReferenceSystem

import scala.collection.JavaConverters._

/**
 * 矢量数据集的后台管理方法
 */
object VectorDataManager {
  /**
   * 获取矢量数据集坐标系
   *
   * @param vectorDataSet 矢量数据集
   * @return 坐标系SRID或WKT
   */
  def getVectorCrsString(vectorDataSet: AtlasVectorDataSet[Envelope,String,SimpleFeature]): String = {
    // Takes the CRS of the default geometry descriptor. The cast assumes the dataset's schema is
    // an AtlasVectorSchema.
    val crs = vectorDataSet.getAtlasSchema.asInstanceOf[AtlasVectorSchema].getGeometryDescriptor.getCoordinateReferenceSystem
    getCrsString(crs)
  }

  /**
   * 获取相关字段的信息
   *
   * @param vectorDataSet 矢量数据集
   * @return Array[FieldInfo]
   */
  def getDataFields(vectorDataSet: AtlasVectorDataSet[Envelope,String,SimpleFeature]): Array[FieldInfo] = {
    val avs = vectorDataSet.getAtlasSchema.asInstanceOf[AtlasVectorSchema]
    getFieldInfo(avs)
  }

  /**
   * 获取默认的空间字段名称
   *
   * @param vectorDataSet 矢量数据集
   * @return 空间字段名称
   */
  def getDefaultVectorGeomField(vectorDataSet: AtlasVectorDataSet[Envelope,String,SimpleFeature]): String = {
    val avs = vectorDataSet.getAtlasSchema.asInstanceOf[AtlasVectorSchema]
    RichSimpleFeatureType(avs).getGeomField
  }

  def getFieldInfo(avs: AtlasVectorSchema): Array[FieldInfo] = {
    // Each attribute descriptor, in schema order, becomes a FieldInfo of its local name and the
    // type code that SimpleFeatureSpec gives its Java binding.
    avs.getAttributeDescriptors.asScala.map(ad => {
      val fieldType = SimpleFeatureSpec.typeEncode(ad.getType.getBinding)
      FieldInfo(ad.getLocalName, fieldType)
    }).toArray
  }

  // 无法识别SRID时返回单行WKT
  def getCrsString(crs: CoordinateReferenceSystem): String = {
    val srid = FIND_SRID(crs)
    // FIND_SRID yields -1 when it finds no SRID, and the CRS is then written as single-line WKT.
    // Otherwise the SRID is returned as text, so 4326 becomes "4326".
    if (srid == -1) {
      crs.toLineWKT
    }
    else srid.toString
  }
}
