/*
 * Table-level work on a GeoTools JDBC store: feature type, existence, removal, creation with
 * primary-key and spatial-index options, extent and key ranges under a query. A table that is not
 * there gives NotFoundException.
 */
package org.geotools.jdbc

import com.garralin.atlas.common.error.{ExistException, NotFoundException}
import org.geotools.data.Query
import org.locationtech.jts.geom.Envelope
import org.opengis.feature.simple.SimpleFeatureType

import scala.collection.JavaConverters._

object GeoToolsJdbcProxyUtils {
  // 未指定主键字段时自动生成的主键名
  val DEFAULT_PK_NAME = "fid"

  def existSchema(jdbcDataStore: JDBCDataStore, typeName: String, ignoreCase: Boolean): Boolean = {
    jdbcDataStore.getTypeNames.exists(name => if (ignoreCase) name.equalsIgnoreCase(typeName) else name == typeName)
  }

  def getSchema(jdbcDataStore: JDBCDataStore, typeName: String): SimpleFeatureType = {
    if (!existSchema(jdbcDataStore, typeName, false)) {
      throw NotFoundException(s"数据库中不存在表:$typeName")
    }
    jdbcDataStore.getSchema(typeName)
  }

  def deleteSchema(jdbcDataStore: JDBCDataStore, typeName: String): Boolean = {
    if (existSchema(jdbcDataStore, typeName, false)) {
      jdbcDataStore.removeSchema(typeName)
      true
    } else false
  }

  /**
   * Attributes whose user data holds pk.column = true form the primary key; without any, a key
   * column named by the type's pk.name (default fid) is added and numbered by the database. An
   * existing table is dropped first when overriding (ExistException when not forced), and kept
   * as it is when appending.
   */
  def createSchema(jdbcDataStore: JDBCDataStore, sft: SimpleFeatureType, isOverride: Boolean,
                   writeForce: Boolean, isCreateSpatialIndex: Boolean): Unit = {
    val typeName = sft.getTypeName
    if (existSchema(jdbcDataStore, typeName, false)) {
      if (!isOverride) return
      if (!writeForce) throw ExistException(s"数据库中已存在表:$typeName")
      jdbcDataStore.removeSchema(typeName)
    }
    val pkColumns = sft.getAttributeDescriptors.asScala
      .filter(ad => "true".equals(String.valueOf(ad.getUserData.get("pk.column"))))
      .map(_.getLocalName)
    val pkName = Option(sft.getUserData.get("pk.name")).map(_.toString).getOrElse(DEFAULT_PK_NAME)
    jdbcDataStore.createTable(sft, pkColumns, pkName, isCreateSpatialIndex)
  }

  def getBounds(jdbcDataStore: JDBCDataStore, sft: SimpleFeatureType, query: Query): Envelope = {
    jdbcDataStore.getBounds(sft, query.getFilter)
  }

  def getRange(jdbcDataStore: JDBCDataStore, sft: SimpleFeatureType, attributeName: String, query: Query): AttributeRange = {
    val (min, max) = jdbcDataStore.getRange(sft, attributeName, query.getFilter)
    // 没有数据时范围为空: 最小值0, 最大值-1
    if (min == null || max == null) new AttributeRange(attributeName, 0L, -1L)
    else new AttributeRange(attributeName, min, max)
  }

  def getPkRange(jdbcDataStore: JDBCDataStore, sft: SimpleFeatureType, query: Query): AttributeRange = {
    val pk = jdbcDataStore.getPrimaryKey(sft.getTypeName)
    if (pk.isEmpty) {
      throw NotFoundException(s"表${sft.getTypeName}没有主键, 请设置划分字段")
    }
    getRange(jdbcDataStore, sft, pk.head, query)
  }
}
