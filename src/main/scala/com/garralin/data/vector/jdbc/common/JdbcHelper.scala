/*
 * Builds a feature type from an Atlas vector schema and creates it as a JDBC table, marking the
 * chosen primary-key column in attribute user data. Each attribute first loses any old pk.column
 * entry, and geometry attributes also lose nativeSRID and coordinate-dimension entries. Then the
 * requested key column is tagged. A key column that matches no attribute throws NotFoundException
 * before anything reaches the store.
 */
package com.garralin.data.vector.jdbc.common

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.vector.common.feature.sft.SimpleFeatureTypeUtils
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import org.apache.commons.lang3.StringUtils
import org.geotools.jdbc.{GeoToolsJdbcProxyUtils, JDBCDataStore}
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import org.geotools.util.factory.Hints
import org.opengis.feature.`type`.GeometryDescriptor

import scala.collection.JavaConverters._
object JdbcHelper {

  def createSchema(jdbcDataStore: JDBCDataStore,
                   storageName: AtlasDataName,
                   vectorSchema: AtlasVectorSchema,
                   isOverride: Boolean,
                   writeForce: Boolean,
                   isCreateSpatialIndex: Boolean,
                   pkColumn:Option[String],
                   pkName:Option[String]):Unit ={
    val sft = SimpleFeatureTypeUtils.createSimpleFeatureType(
      storageName,
      vectorSchema.getAttributeDescriptors.asScala,
      RichSimpleFeatureType(vectorSchema).getGeomField)

    //有可能之前该attributeDescriptor 带有这一套数据,需要先清空
    val attributeDescriptors = sft.getAttributeDescriptors.asScala
    // Set once any attribute's local name equals pkColumn, and checked after the loop.
    var find = false
    for (i <- attributeDescriptors.indices) {
      val ad = attributeDescriptors(i)
      if(ad.getUserData.containsKey("pk.column"))
        ad.getUserData.remove("pk.column")

      ad match {
        case descriptor: GeometryDescriptor =>
          if(ad.getUserData.containsKey("nativeSRID"))
            ad.getUserData.remove("nativeSRID")
          if(ad.getUserData.containsKey(Hints.COORDINATE_DIMENSION))
            ad.getUserData.remove(Hints.COORDINATE_DIMENSION)
        case _ =>
      }
      // Example: pkColumn Some("id") over columns id, name and geom tags only id; with pkColumn
      // None no attribute is tagged.
      if(pkColumn.isDefined && StringUtils.equals(ad.getLocalName, pkColumn.get)){
        ad.getUserData.put("pk.column","true")
        find = true
      }
    }

    if(pkColumn.isDefined && !find) {
      // The error message lists every column name, comma-joined, to show what was available.
      val msg = s"没有找到设置为主键的列名 $pkColumn, 全部列名为 ${attributeDescriptors.map(_.getLocalName).mkString(",")}"
      throw NotFoundException(msg)
    }

    // The key name is stored in the feature type's user data under pk.name.
    if(pkName.isDefined){
      sft.getUserData.remove(pkName.get)
      sft.getUserData.put("pk.name", pkName.get)
    }

    // The override, force and spatial-index flags are passed through unchanged.
    GeoToolsJdbcProxyUtils.createSchema(jdbcDataStore, sft, isOverride, writeForce, isCreateSpatialIndex)
  }

}
