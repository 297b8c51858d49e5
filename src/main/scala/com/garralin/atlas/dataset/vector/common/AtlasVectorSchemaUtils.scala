/*
 * Builds and reshapes the feature-type schemas of vector datasets. combineMultiSft merges several
 * source types into one, lower-casing and de-duplicating attributes through distinctAttrDescriptor
 * and honouring a column list with "!" exclusions. setSelectInfo narrows the first source type the
 * same way without merging. Both replace the schema's feature type, then carry over count,
 * geometry dimension and ranges. The insert, rename and lower-case helpers build new types and
 * round-trip them through AtlasVectorSchemas encode/decode, returning the decoded result.
 */
package com.garralin.atlas.dataset.vector.common

import java.util
import java.util.{ArrayList => JArrayList, List => JList}

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.common.utils.{CollectionUtils, StringUtils => AtlasStringUtils}
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.vector.common.feature.sft.{RichSimpleFeatureType, SimpleFeatureTypeUtils}
import com.garralin.atlas.data.vector.common.jts.JTSUtils
import org.apache.commons.lang3.StringUtils
import org.geotools.feature.FeatureTypes
import org.locationtech.jts.geom.Geometry
import org.opengis.feature.`type`.{AttributeDescriptor, GeometryDescriptor}
import org.opengis.feature.simple.SimpleFeatureType

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

object AtlasVectorSchemaUtils {

  val AVS_IDENTITY = "avs_identity"

  def addIdentity(avs: AtlasVectorSchema): AtlasVectorSchema = {
    avs
  }

  /**
   * Throws NotFoundException when the user data lacks AVS_IDENTITY; a stored value whose text is
   * not an integer fails in toInt with NumberFormatException.
   */
  def getIdentity(avs: AtlasVectorSchema): Int = {
    if (!avs.getUserData.containsKey(AVS_IDENTITY)) {
      throw NotFoundException("未发现数据集结构的唯一标识")
    }
    avs.getUserData.get(AVS_IDENTITY).toString.toInt
  }

  //将多个结构合并到一起
  def distinctAttrDescriptor(sfts: Seq[SimpleFeatureType]):
      Seq[AttributeDescriptor] = {

    // Geometry descriptors are left out here and handled separately by combineMultiSft.
    val allAttributes = sfts.flatMap(_.getAttributeDescriptors.asScala
      .filterNot(_.isInstanceOf[GeometryDescriptor]))
    // Field order follows first appearance across the sources, ignoring case: sources [Name, Area]
    // and [name, Code] give name, area, code.
    val attrOrder = allAttributes.map(_.getLocalName.toLowerCase).distinct
    val sftMap = allAttributes.groupBy(_.getLocalName.toLowerCase)
    //保证字段顺序，同时合并相同字段属性
    attrOrder.map(descriptorName => {
      val attributeDescriptors = sftMap(descriptorName)
      // Each name gets a fresh accumulator, so merged properties never leak between fields.
      val atlasVectorAttribute = new AtlasVectorAttribute(null, null,
        -1, -1, -1, isNillable = false, new util.HashMap[AnyRef, AnyRef](),
        null)
      // The aggregate's return value is ignored; the code relies on mergeDescriptor mutating
      // atlasVectorAttribute in place. On a sequential Seq, aggregate folds left, so the combine
      // function only runs for parallel collections.
      attributeDescriptors.aggregate(atlasVectorAttribute)((mid, attribute) => {
        mid.mergeDescriptor(attribute)
        mid
      }, (pre, beh) => {
        pre.mergeVectorAttribute(beh)
        pre
      })
      // The merged descriptor is always named in lower case, whatever case the sources used.
      SimpleFeatureTypeUtils.createAttributeDescriptor(descriptorName, atlasVectorAttribute.bind(),
        atlasVectorAttribute.userdata(), atlasVectorAttribute.defaultValue(),
        atlasVectorAttribute.fieldLength(), atlasVectorAttribute.minOccurs(),
        atlasVectorAttribute.maxOccurs(), atlasVectorAttribute.isNillable())

    })
  }

  def combineMultiSft(atlasVectorSchema: AtlasVectorSchema,
                      selectColumnsOpt: Option[String] = None,
                      epsgOpt: Option[String] = None,
                      selectRangeOpt: Option[Geometry] = None,
                      defaultGeomField: String = null): Unit = {

    var attributeMerges = distinctAttrDescriptor(atlasVectorSchema.getSimpleFeatureTypes)

    // Geometry names are lower-cased so they compare directly with the lower-cased column tokens
    // below.
    val geoAttributes = atlasVectorSchema.getSimpleFeatureTypes
      .map(_.getGeometryDescriptor).filter(gd=> gd != null)
      .map(_.getLocalName.toLowerCase).distinct

    var fieldNames = attributeMerges.map(_.getLocalName)

    // With no default geometry field the array still holds one null entry, so geomFields.head is
    // null rather than throwing.
    val geomFields: Array[String] = if (StringUtils.isNotEmpty(defaultGeomField)) {
      Array(defaultGeomField)
    } else Array[String](null)

    var hasShape = true
    //直接过滤需要保留的字段
    if(selectColumnsOpt.isDefined) {
      // Tokens are lower-cased and split on commas; a leading "!" marks a field to drop. Example:
      // "name,!code,shape" with geometry "shape" gives selectFields [name, shape] and diffFields
      // [code].
      val unCheckFieldContainShapes = selectColumnsOpt.get.split(",").map(_.toLowerCase)

      var selectFields = unCheckFieldContainShapes.filter(s=> !StringUtils.startsWith(s, "!"))
      val diffFields = unCheckFieldContainShapes.filter(s=> StringUtils.startsWith(s, "!"))
          .map(s=> StringUtils.substring(s, 1))
      if(selectFields.nonEmpty) {
        //查询字段有shape
        if (selectFields.intersect(geoAttributes).isEmpty) {
          // Naming only plain fields drops the geometry.
          hasShape = false
        }
      }else {
        // With only exclusions given, the starting set is every merged attribute name, without the
        // geometry names.
        selectFields = fieldNames.toArray
      }

      if(diffFields.nonEmpty) {
        // Excluding a geometry field also drops the geometry.
        if (diffFields.intersect(geoAttributes).nonEmpty) {
          hasShape = false
        }
        selectFields = selectFields.diff(diffFields)
      }

      // Every token, "!" ones included, minus geometry names, is handed to selectFields. In the
      // example this is [name, !code].
      val unCheckFields = unCheckFieldContainShapes.diff(geoAttributes)
      attributeMerges = SimpleFeatureTypeUtils.selectFields(unCheckFields, attributeMerges)
      // fieldNames now holds the selected names, which feed the geometry naming step below.
      fieldNames = selectFields
    }

    var geometryDescriptors: Seq[AttributeDescriptor] = Seq()
    var range: Geometry = null
    // Only the first source type decides whether geometry is built, and head throws if the schema
    // has no source types.
    if (atlasVectorSchema.getSimpleFeatureTypes.head.getGeometryDescriptor != null) {
      // The geometry column name comes from getUniqueStringFromSeq applied to SHP_FIELD and the
      // current field names. The call returns the geometry descriptors and a range.
      val tuple = SimpleFeatureTypeUtils
        .distinctGeoDescriptor(AtlasStringUtils.getUniqueStringFromSeq(
          SimpleFeatureTypeUtils.SHP_FIELD, fieldNames): String,
          atlasVectorSchema.getSimpleFeatureTypes, epsgOpt,
          geomFields, selectRangeOpt)
      geometryDescriptors = tuple._1
      range = tuple._2
    }

    // When kept, geometry descriptors go before the attributes and geomFields.head is the default
    // geometry, possibly null.
    val sft = SimpleFeatureTypeUtils.createSimpleFeatureType(atlasVectorSchema.getOriginDataName,
      if(hasShape) geometryDescriptors ++ attributeMerges else attributeMerges,
      if(hasShape) geomFields.head else null)

    atlasVectorSchema.setSimpleFeatureType(sft)

    // Count is the sum of the source counts only when every source has one: 10 and 5 give 15, and
    // any missing count leaves it unset.
    if (!atlasVectorSchema.getSimpleFeatureTypes.exists(RichSimpleFeatureType(_).getCount.isEmpty)) {
      val count = atlasVectorSchema.getSimpleFeatureTypes.map(RichSimpleFeatureType(_).getCount.get).sum
      RichSimpleFeatureType(atlasVectorSchema).setCount(count)
    }
    if (atlasVectorSchema.getGeometryDescriptor != null) {
      // The dimension is the largest source dimension, with -1 standing in for a source that has
      // none.
      RichSimpleFeatureType(atlasVectorSchema).setGeometryDimension(atlasVectorSchema.getSimpleFeatureTypes.map(RichSimpleFeatureType(_).getGeometryDimension.getOrElse(-1)).max)
    }
    if(selectRangeOpt.isDefined) {
      RichSimpleFeatureType(atlasVectorSchema).setQueryRange(selectRangeOpt.get)
    }
    if (range != null) {
      RichSimpleFeatureType(atlasVectorSchema).setRange(range)
    }
  }

  def setSelectInfo(atlasVectorSchema: AtlasVectorSchema,
                    selectColumnsOpt: Option[String] = None,
                    selectRangeOpt: Option[Geometry] = None): Unit = {
    // Only the first source type is used; any other source types are ignored.
    val oAvs = atlasVectorSchema.getSimpleFeatureTypes.head
    var selectAttributeDes: Seq[AttributeDescriptor] = oAvs.getAttributeDescriptors.asScala
    if (selectColumnsOpt.isDefined) {
      // Unlike combineMultiSft, tokens are neither lower-cased nor split into "!" exclusions here.
      val unCheckFields = selectColumnsOpt.get.split(",")

      selectAttributeDes = SimpleFeatureTypeUtils.selectFields(unCheckFields, selectAttributeDes)
    }

    val geomField = RichSimpleFeatureType(oAvs).getGeomField
    val nSft = SimpleFeatureTypeUtils.createSimpleFeatureType(
      atlasVectorSchema.getOriginDataName,
      selectAttributeDes,
      geomField)

    atlasVectorSchema.setSimpleFeatureType(nSft)

    if (RichSimpleFeatureType(oAvs).getCount.nonEmpty) {
      RichSimpleFeatureType(atlasVectorSchema).setCount(RichSimpleFeatureType(oAvs).getCount.get)
    }

    // A range stored on the source wins; otherwise it is derived from the new type's bounding box,
    // if one exists.
    if(RichSimpleFeatureType(oAvs).getRange.isDefined) {
      RichSimpleFeatureType(atlasVectorSchema)
          .setRange(RichSimpleFeatureType(oAvs).getRange.get)
    } else if(RichSimpleFeatureType(atlasVectorSchema).getBBox.isDefined) {
      RichSimpleFeatureType(atlasVectorSchema)
          .setRange(JTSUtils.toGeometry(RichSimpleFeatureType(atlasVectorSchema).getBBox.get))
    }
    if(selectRangeOpt.isDefined) {
      RichSimpleFeatureType(atlasVectorSchema).setQueryRange(selectRangeOpt.get)
    }
  }

  //统一小写字段
  def lowerAttributeName(sft: SimpleFeatureType): SimpleFeatureType = {
    // Descriptors that are null or have an empty name are dropped. Geometry descriptors are
    // rebuilt with a null default and nillable false.
    val ads = sft.getAttributeDescriptors.asScala.map(ad=> {
      if (ad != null && StringUtils.isNotEmpty(ad.getLocalName)) {
        if(ad.isInstanceOf[GeometryDescriptor]) {
          val gd = ad.asInstanceOf[GeometryDescriptor]
          SimpleFeatureTypeUtils.createGeometryDescriptor(gd.getLocalName.toLowerCase, gd.getUserData,
            gd.getCoordinateReferenceSystem, null,
            gd.getType.getBinding.asInstanceOf[Class[_ <: Geometry]], nillable = false)
        }else {
          SimpleFeatureTypeUtils.createAttributeDescriptor(ad.getLocalName.toLowerCase,
            ad.getType.getBinding,
            ad.getUserData,
            ad.getDefaultValue,
            FeatureTypes.getFieldLength(ad),
            ad.getMinOccurs,
            ad.getMaxOccurs,
            ad.isNillable)
        }
      }else null
    }).filter(_ != null)
    // The type name's local part and the geometry field name are lower-cased too, so they match
    // the renamed descriptors.
    val newSft = SimpleFeatureTypeUtils.createSimpleFeatureType(
      new AtlasDataName(sft.getName.getNamespaceURI, sft.getName.getLocalPart.toLowerCase),
      ads,
      sft.getGeomField.toLowerCase)

    //编码后再解码，重建结构
    AtlasVectorSchemas.decodeSft(AtlasVectorSchemas.encodeSft(newSft))
  }

  /**
   * 增加新字段
   */
  def addField(rawAtlasSchema: AtlasVectorSchema, newName:AtlasDataName, fields: Seq[(String, Class[_])]):AtlasVectorSchema = {
    // Passing the attribute count as the position appends the new fields after all existing ones.
    insertFields(rawAtlasSchema, newName, rawAtlasSchema.getAttributeCount, fields)
  }

  //指定插入位置
  def insertFields(rawAtlasSchema: AtlasVectorSchema,
                   newName:AtlasDataName,
                   position: Int,
                   fields: Seq[(String, Class[_])]):AtlasVectorSchema = {
    if (CollectionUtils.nonEmpty(fields)) {
      val addAttributeDescriptors = new ArrayBuffer[AttributeDescriptor]
      // Each new field gets empty user data, the class's default value and field length -1.
      fields.indices.foreach(i => {
        val fieldName = fields(i)._1
        val fieldClz = fields(i)._2
        addAttributeDescriptors.append(SimpleFeatureTypeUtils
          .createAttributeDescriptor(
            fieldName,
            fieldClz,
            new util.HashMap[AnyRef, AnyRef](),
            SimpleFeatureTypeUtils.getDefaultValue(fieldClz),
            -1))
      })

      val rawDescriptors:JList[AttributeDescriptor] =
        // The descriptors are copied into a new list first, so inserting does not touch
        // rawAtlasSchema. addAll throws IndexOutOfBoundsException when position is below zero or
        // above the size. Example: [shape, a, b] at position 1 with c becomes [shape, c, a, b].
        new JArrayList[AttributeDescriptor](rawAtlasSchema.getAttributeDescriptors)
      rawDescriptors.addAll(position, addAttributeDescriptors.asJava)
      val attributeDescriptor: Seq[AttributeDescriptor] = rawDescriptors.asScala

      // The inner type keeps the raw schema's name and geometry field; only the outer schema takes
      // newName.
      val innerSft = SimpleFeatureTypeUtils.createSimpleFeatureType(new AtlasDataName(
        rawAtlasSchema.getName.getNamespaceURI,
        rawAtlasSchema.getName.getLocalPart),
        attributeDescriptor,
        RichSimpleFeatureType(rawAtlasSchema).getGeomField)

      val resultSchema = AtlasVectorSchema.apply(newName)
      resultSchema.setOriginDataName(rawAtlasSchema.dataName)
      resultSchema.setSimpleFeatureType(innerSft)
      AtlasVectorSchemas.decode(AtlasVectorSchemas.encode(resultSchema))
    } else {
      // With no fields to add, the result is a renamed copy of the raw schema's type.
      getDuplicate(rawAtlasSchema, newName)
    }
  }

  def getDuplicate(rawAtlasSchema: AtlasVectorSchema, newName:AtlasDataName): AtlasVectorSchema = {
    //重新定义名称
    val resultSchema = AtlasVectorSchema.apply(newName)
    // The origin data name points back to the raw schema so the new schema records its source.
    resultSchema.setOriginDataName(rawAtlasSchema.dataName)
    resultSchema.setSimpleFeatureType(rawAtlasSchema.getSimpleFeatureType)
    // The decoded schema is returned, not resultSchema itself.
    AtlasVectorSchemas.decode(AtlasVectorSchemas.encode(resultSchema))
  }
}
