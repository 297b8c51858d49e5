/*
 * Schema of a vector dataset: the name it is registered under, the name of the storage it came
 * from, the feature types read from the storage and the one main feature type the features
 * follow. It is itself that main type: every SimpleFeatureType call, user data included, goes to
 * the main type, so setSimpleFeatureType must run before the schema is read as a feature type.
 */
package com.garralin.atlas.dataset.vector.common

import java.util

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.schema.AtlasSchema
import org.opengis.feature.`type`.{AttributeDescriptor, GeometryDescriptor, Name, PropertyType}
import org.opengis.feature.simple.SimpleFeatureType
import org.opengis.referencing.crs.CoordinateReferenceSystem

/**
 * 矢量数据结构
 */
class AtlasVectorSchema(var dataName: AtlasDataName) extends SimpleFeatureType with AtlasSchema {

  private var originDataName: AtlasDataName = _

  private var simpleFeatureType: SimpleFeatureType = _

  private var simpleFeatureTypes: Seq[SimpleFeatureType] = Seq()

  override def getDataName(): AtlasDataName = dataName

  override def setDataName(dataName: AtlasDataName): Unit = this.dataName = dataName

  def getOriginDataName(): AtlasDataName = originDataName

  def setOriginDataName(originDataName: AtlasDataName): Unit = this.originDataName = originDataName

  def getSimpleFeatureType(): SimpleFeatureType = simpleFeatureType

  def setSimpleFeatureType(simpleFeatureType: SimpleFeatureType): Unit = this.simpleFeatureType = simpleFeatureType

  def getSimpleFeatureTypes(): Seq[SimpleFeatureType] = simpleFeatureTypes

  def setSimpleFeatureTypes(simpleFeatureTypes: Seq[SimpleFeatureType]): Unit = this.simpleFeatureTypes = simpleFeatureTypes

  def getName(): Name = simpleFeatureType.getName

  def getTypeName(): String = simpleFeatureType.getTypeName

  def getUserData(): util.Map[AnyRef, AnyRef] = simpleFeatureType.getUserData

  def isAbstract(): Boolean = simpleFeatureType.isAbstract

  def getAttributeDescriptors(): util.List[AttributeDescriptor] = simpleFeatureType.getAttributeDescriptors

  def getDescriptor(name: String): AttributeDescriptor = simpleFeatureType.getDescriptor(name)

  def getDescriptor(index: Int): AttributeDescriptor = simpleFeatureType.getDescriptor(index)

  def getType(index: Int): PropertyType = simpleFeatureType.getType(index)

  def getAttributeCount(): Int = simpleFeatureType.getAttributeCount

  def indexOf(name: String): Int = simpleFeatureType.indexOf(name)

  def getGeometryDescriptor(): GeometryDescriptor = simpleFeatureType.getGeometryDescriptor

  def getCoordinateReferenceSystem(): CoordinateReferenceSystem = simpleFeatureType.getCoordinateReferenceSystem

  override def toString: String = s"AtlasVectorSchema($dataName, $simpleFeatureType)"
}

object AtlasVectorSchema {
  //读取的字段，逗号分隔，!开头为排除的字段
  val SCHEMA_SELECT_COLUMNS = "atlas.schema.select.columns"
  //读取的CQL过滤条件
  val SCHEMA_FILTER_CQL = "atlas.schema.filter.cql"
  //统一的EPSG坐标系
  val SCHEMA_UNITY_EPSG = "atlas.schema.unity.epsg"

  def apply(dataName: AtlasDataName): AtlasVectorSchema = new AtlasVectorSchema(dataName)

  //读取DAO持有的AtlasSchema即为矢量数据结构
  implicit def toAtlasVectorSchema(atlasSchema: AtlasSchema): AtlasVectorSchema = atlasSchema.asInstanceOf[AtlasVectorSchema]
}
