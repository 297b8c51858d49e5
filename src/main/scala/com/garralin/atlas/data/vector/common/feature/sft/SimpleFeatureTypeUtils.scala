/*
 * Builds and reshapes GeoTools SimpleFeatureType schemas for vector datasets. It merges two
 * schemas into one with a new leading geometry column and index maps back to the sources, and it
 * unifies geometry columns, CRS and extents across many schemas. It also selects fields by name,
 * builds attribute and geometry descriptors, and maps attribute bindings to (length, decimals)
 * pairs. Geometry descriptors carry CRS and bounding box in their user data, which the create
 * methods write into the passed map before copying it into the builder. getRenameMapOpt or
 * getBRenameFieldMap produce the rename maps that combineNewSft consumes, and the distinctGeo
 * methods report the chosen geometry name through slot 0 of the caller's array.
 */
package com.garralin.atlas.data.vector.common.feature.sft

import java.math.BigInteger
import java.util
import java.util.{Calendar, UUID}

import com.garralin.atlas.common.error.{DuplicateException, NotFoundException, NotMatchException, NotSupportException, ParamException, VerificationException}
import com.garralin.atlas.common.utils.{CollectionUtils, NameUtils}
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.vector.common.crs.{CrsUtils, GET_CRS_EPSG}
import com.garralin.atlas.data.vector.common.envelope.BBoxUtils
import com.garralin.atlas.data.vector.common.jts.JTSUtils
import org.apache.commons.lang3.StringUtils
import org.geotools.feature.simple.SimpleFeatureTypeBuilder
import org.geotools.feature.{AttributeTypeBuilder, FeatureTypes, NameImpl}
import org.locationtech.jts.geom.{Envelope, Geometry, GeometryFactory}
import org.locationtech.jts.operation.overlayng.{OverlayNG, OverlayNGRobust}
import org.opengis.feature.`type`.{AttributeDescriptor, GeometryDescriptor}
import org.opengis.feature.simple.SimpleFeatureType
import org.opengis.referencing.crs.CoordinateReferenceSystem

import scala.collection.JavaConverters._
import scala.collection.mutable.{ArrayBuffer, Buffer}

object SimpleFeatureTypeUtils {
  val SHP_FIELD = "shape"
  /**
   * Shared factory; it builds the empty default geometry in createGeneralGeometryDescriptor.
   */
  val gf = new GeometryFactory

  /**
   * 合并生成新的合并属性描述
   * @param leftSft
   * @param rightSft
   * @return
   */
  def combineNewSft(leftSft: SimpleFeatureType,
                    rightSft: SimpleFeatureType,
                    shapeFieldName:String,
                    lRenameMapOpt:Option[Map[String,String]],
                    rRenameMapOpt:Option[Map[String,String]],
                    sftName:String):(BinaryFieldIndex, SimpleFeatureType) = {
    // The merged type is laid out as the new geometry column first, then the left attributes, then
    // the right ones, each without its own default geometry. The returned BinaryFieldIndex maps
    // every original column of each side to its position in the merged type, or -1 for the dropped
    // geometry.
    val sftBuilder = new SimpleFeatureTypeBuilder()
    //1.获取lrenameMap，并修改全部lefDescritor字段并方法新的Builder中
    val leftCRS = leftSft.getCRS
    val rightCRS = rightSft.getCRS
    // Only leftCRS is used for the merged geometry column further down.
    CrsUtils.verifyCRS(leftCRS,rightCRS)
    // 去掉默认图形列
    val leftGeoDescriptor = leftSft.getGeometryDescriptor
    // Filtering is by local name, so any non-default geometry columns stay as ordinary attributes.
    var leftDescriptors = leftSft.getAttributeDescriptors.asScala.filterNot(_.getLocalName == leftGeoDescriptor.getLocalName)
    //需要筛选的字段索引
    var lFieldIndexes = leftSft.getAttributeDescriptors.asScala.map(leftDescriptors.indexOf(_))
    // lFieldIndexes holds, for each original attribute, its position in the filtered list found
    // with indexOf; the default geometry gets -1. For example, [the_geom, a, b] gives [-1, 0, 1].
    // It is computed before renaming, because renaming replaces the descriptor objects that
    // indexOf compares.
    if (lRenameMapOpt.isDefined && lRenameMapOpt.get.nonEmpty) {
      leftDescriptors = leftDescriptors.map(ld => {
        // Names absent from the map keep their original descriptor; mapped ones get a freshly
        // built descriptor under the new name.
        if (lRenameMapOpt.exists(_.contains(ld.getLocalName))) {
          val reName = lRenameMapOpt.get.apply(ld.getLocalName)
          renameAttributeDescriptor(ld,reName)
        } else {
          ld
        }
      })
    }
    //2.获取rrenameMap，并修改全部rightDescritor字段并方法新的Builder中
    // 去掉默认图形列
    val rightGeoDescriptor = rightSft.getGeometryDescriptor
    var rightDescriptors = rightSft.getAttributeDescriptors.asScala.filterNot(_.getLocalName == rightGeoDescriptor.getLocalName)
    //需要筛选的字段索引
    var rFieldIndexes = rightSft.getAttributeDescriptors.asScala.map(rightDescriptors.indexOf(_))
    //重命名处理
    if (rRenameMapOpt.isDefined && rRenameMapOpt.get.nonEmpty) {
      rightDescriptors = rightDescriptors.map(rd => {
        if (rRenameMapOpt.exists(_.contains(rd.getLocalName))) {
          val reName = rRenameMapOpt.get.apply(rd.getLocalName)
          renameAttributeDescriptor(rd,reName)
        } else {
          rd
        }
      })
    }
    // Right-hand user data is written last, so it wins on any shared key.
    val shapeUserdata = combineShapeUserdata(leftGeoDescriptor.getUserData,rightGeoDescriptor.getUserData)
    //1.生成geometryDescriptor
    val geometryDescriptor = createGeometryDescriptor(shapeFieldName,shapeUserdata,leftCRS)
    // Added before any attribute, so the geometry column always sits at index 0 of the merged
    // type.
    sftBuilder.add(geometryDescriptor)
    sftBuilder.setDefaultGeometry(geometryDescriptor.getLocalName)
    sftBuilder.setName(sftName)
    leftDescriptors.foreach(sftBuilder.add(_))
    rightDescriptors.foreach(sftBuilder.add(_))
    val sft = sftBuilder.buildFeatureType()
    //修改字段索引
    lFieldIndexes = lFieldIndexes.map(lFieldIndex => {
      if (lFieldIndex >= 0) {
        sft.indexOf(leftDescriptors(lFieldIndex).getLocalName)
      } else {
         -1
      }
    })
    rFieldIndexes = rFieldIndexes.map(rFieldIndex => {
      if (rFieldIndex >= 0) {
        sft.indexOf(rightDescriptors(rFieldIndex).getLocalName)
      } else {
         -1
      }
    })
    (new BinaryFieldIndex(lFieldIndexes.toArray,rFieldIndexes.toArray),sft)
  }

  /**
   * 返回去掉默认图形后的属性描述
   * @param sft
   * @return
   */
  def getAttributesNoDefaultGeometry(sft: SimpleFeatureType): Seq[AttributeDescriptor] = {
    // The default geometry is removed by name, and attribute order is otherwise kept.
    val geoDescriptor = sft.getGeometryDescriptor
    sft.getAttributeDescriptors.asScala.filterNot(_.getLocalName == geoDescriptor.getLocalName)
  }

  /**
   * 不同数据类型的默认值
   * @param clz
   * @return
   */
  def getDefaultValue(clz: Class[_]): AnyRef = {
    // Matching uses isAssignableFrom, so both boxed and Scala primitive classes are covered.
    // Integers and longs default to 0, doubles to NaN, booleans to false. Strings, dates and every
    // other non-null class, including Float, get null.
    clz match {
      case c if classOf[String].isAssignableFrom(c) => null
      case c if classOf[java.lang.Integer].isAssignableFrom(c) || classOf[Int].isAssignableFrom(c) => new java.lang.Integer(0)
      case c if classOf[java.lang.Long].isAssignableFrom(c) || classOf[Long].isAssignableFrom(c) => new java.lang.Long(0l)
      case c if classOf[java.lang.Double].isAssignableFrom(c) || classOf[Double].isAssignableFrom(c) => new java.lang.Double(Double.NaN)
      case c if classOf[java.lang.Boolean].isAssignableFrom(c) || classOf[Boolean].isAssignableFrom(c) => new java.lang.Boolean(false)
      case c if classOf[util.Date].isAssignableFrom(c) || classOf[java.sql.Date].isAssignableFrom(c) => null
      case c: Class[_] => null
      case other =>
        val msg = "不支持当前数据类型 : " + clz.getSimpleName
        throw NotSupportException(msg)
    }
  }

  /**
   * 只能针对默认图形列是同一列名的数据集进行合并,合并后的多个图形字段
   * @param sfts
   * @return
   */
  def distinctGeoDescriptor(geomFieldName: String,
                            sfts: Seq[SimpleFeatureType],
                            epsg: Option[String],
                            defaultGeomFields:Array[String],
                            selectRangeOpt: Option[Geometry]): (Seq[GeometryDescriptor],Geometry) = {
    //1.获取包络线利用包络线联合外扩生成使用的包络线
    val crsSeq = sfts.map(_.getCRS)
    //坐标系是否一致
    val unifiedCRSOpt = CrsUtils.getUnifiedCRS(crsSeq)
    // getBBox yields an Option, and schemas without a bbox are dropped here.
    val envelopes = sfts.map(_.getBBox).filter(_.isDefined)
    var crs:CoordinateReferenceSystem = null
    var envelope:Envelope = null
    // realEnvelopes collects each extent in the target CRS for the union range, while envelope is
    // their single bounding box.
    val realEnvelopes = ArrayBuffer[Envelope]()
    // There are four cases. A shared CRS with a requested EPSG is reprojected if it differs. A
    // shared CRS with none is kept as is. Differing CRSs with an EPSG are each reprojected.
    // Differing CRSs without one fail with NotMatchException.
    if(unifiedCRSOpt.isDefined){
      //坐标系一致
      if(epsg.isDefined){
        //指定坐标系
        crs = GET_CRS_EPSG(epsg.get.toInt)
        envelope = getUnionEnvelope(realEnvelopes,envelopes.map(_.get).zip(crsSeq).toArray,crs,sourceCrsIsSame = true)
      }else{
        //未指定坐标系
        crs = unifiedCRSOpt.get
        // There is no reprojection here: the raw boxes are unioned and recorded directly.
        envelope = new Envelope
        for(i <- envelopes.indices){
          envelope.expandToInclude(envelopes(i).get)
          realEnvelopes.append(envelopes(i).get)
        }
      }
    }else{
      //坐标系不一致 输入坐标系统一
      if(epsg.isDefined){
        crs = GET_CRS_EPSG(epsg.get.toInt)
        envelope = getUnionEnvelope(realEnvelopes,sfts.flatMap(s => s.getBBox.map((_, s.getCRS))).toArray,crs,sourceCrsIsSame = false)
      }else{
        val msg = s"输入数据集的坐标系不匹配，必须设置一个统一的坐标系, 输入坐标系包含:${crsSeq.map(_.getName.getCode)}"
        throw NotMatchException(msg)
      }
    }
    // JTSUtils builds unionRange from the per-schema extents, so it can be tighter than the single
    // envelope when datasets are far apart.
    var unionRange = JTSUtils.toUnionMultiPolygon(realEnvelopes)
    if(selectRangeOpt.isDefined){
      // The selection range clips both results; if it misses the envelope, JTS returns an empty
      // Envelope.
      envelope = selectRangeOpt.get.getEnvelopeInternal.intersection(envelope)
      unionRange = OverlayNGRobust.overlay(unionRange,selectRangeOpt.get, OverlayNG.INTERSECTION)
    }
    //2.获取默认图层列,若存在多个geometry, 则获取指定的geomField
    val gDescriptorCollection = sfts.map(s => s.getAttributeDescriptors.asScala.filter(_.isInstanceOf[GeometryDescriptor]))
    //配置存在多geometry字段
    if(gDescriptorCollection.exists(_.size > 1)){
      // This case is triggered when any schema has more than one geometry column. The caller must
      // then name the default geometry in defaultGeomFields(0), which here is read as input.
      if(org.apache.commons.lang3.StringUtils.isEmpty(defaultGeomFields.head)) {
        val msg = s"多图形列下必须指定一个图形列作为默认图形"
        throw NotFoundException(msg)
      }
      for(i <- sfts.indices){
        // Every input schema must contain the chosen field, or NotFoundException lists that
        // layer's fields.
        if(sfts(i).indexOf(defaultGeomFields.head) == -1){
          val msg = s"图层${sfts(i).getTypeName}不包含指定的图形字段:${defaultGeomFields.head}, " +
            s"图层全部字段为:${sfts(i).getAttributeDescriptors.asScala.map(_.getLocalName).mkString(",")}"
          throw NotFoundException(msg)
        }
      }
      // The default geometry gets the target CRS, no bbox, and is non-nillable.
      val defaultGeometryDescriptor = createGeometryDescriptor(defaultGeomFields.head,new util.HashMap[AnyRef,AnyRef](),crs)
      val otherGeometryDescriptors = gDescriptorCollection.flatMap(_.map(gd => gd.asInstanceOf[GeometryDescriptor]))
      // Geometry columns from all schemas are reduced to one per local name.
      val ogDescriptors = CollectionUtils.distinct(otherGeometryDescriptors,(gd:GeometryDescriptor) => gd.getLocalName).toBuffer
      //移除默认的图形列
      ogDescriptors.remove(ogDescriptors.map(_.getLocalName).indexOf(defaultGeomFields.head))
      // The default geometry always comes first. The remaining geometry columns become nillable,
      // default to an empty geometry, and keep their own CRS rather than the target one.
      val gDescriptors = Array(defaultGeometryDescriptor) ++ (if(CollectionUtils.nonEmpty(ogDescriptors))
        ogDescriptors.map(ogDescriptor => createGeneralGeometryDescriptor(ogDescriptor.getLocalName,new util.HashMap[AnyRef,AnyRef](),ogDescriptor.getCoordinateReferenceSystem)) else
        Array.empty[GeometryDescriptor])
      (gDescriptors,unionRange)
    } else {
      //不存在多geometry字段
      val gNames = gDescriptorCollection.flatMap(_.map(_.getLocalName))
      // Here each schema has at most one geometry column. If their names differ, for example
      // "the_geom" and "shape", geomFieldName is required and is lowercased; "Geom" becomes
      // "geom". If all names agree, that name is lowercased instead.
      if(gNames.distinct.size > 1){
        //存在多个geometry字段，需要指定
        if (StringUtils.isBlank(geomFieldName)) {
          val msg = "存在多个geometry字段，必须指定新生成的geometry字段名称!"
          throw ParamException(msg)
        } else {
          // This writes the chosen name back into the caller's array, making defaultGeomFields an
          // output in this case.
          defaultGeomFields(0) = geomFieldName.toLowerCase
          (Seq(createGeometryDescriptor(geomFieldName.toLowerCase(),new util.HashMap[AnyRef,AnyRef](),crs,envelope)),unionRange)
        }
      }else{
        defaultGeomFields(0) = gNames.head.toLowerCase
        (Seq(createGeometryDescriptor(gNames.head.toLowerCase(),new util.HashMap[AnyRef,AnyRef](),crs,envelope)),unionRange)
      }
    }
  }

  /**
   * Follows the same flow as distinctGeoDescriptor but takes the target CRS as an object instead
   * of an EPSG string. It keeps geometry field names in their given case instead of lowercasing
   * them.
   */
  def distinctGeoDescriptorByCrs(geomFieldName: String,
                            sfts: Seq[SimpleFeatureType],
                            crsOpt: Option[CoordinateReferenceSystem],
                            defaultGeomFields:Array[String],
                            selectRangeOpt: Option[Geometry]):(Seq[GeometryDescriptor],Geometry) = {
    //1.获取包络线利用包络线联合外扩生成使用的包络线
    val crsSeq = sfts.map(_.getCRS)
    //坐标系是否一致
    val unifiedCRSOpt = CrsUtils.getUnifiedCRS(crsSeq)
    val envelopes = sfts.map(_.getBBox).filter(_.isDefined)
    var crs:CoordinateReferenceSystem = null
    var envelope:Envelope = null
    val realEnvelopes = ArrayBuffer[Envelope]()
    if(unifiedCRSOpt.isDefined){
      //坐标系一致
      if(crsOpt.isDefined){
        //指定坐标系
        crs = crsOpt.get
        envelope = getUnionEnvelope(realEnvelopes,envelopes.map(_.get).zip(crsSeq).toArray,crs,sourceCrsIsSame = true)
      }else{
        //未指定坐标系
        crs = unifiedCRSOpt.get
        envelope = new Envelope
        for(i <- envelopes.indices){
          envelope.expandToInclude(envelopes(i).get)
          realEnvelopes.append(envelopes(i).get)
        }
      }
    }else{
      //坐标系不一致 输入坐标系统一
      if(crsOpt.isDefined){
        crs = crsOpt.get
        envelope = getUnionEnvelope(realEnvelopes,sfts.flatMap(s => s.getBBox.map((_, s.getCRS))).toArray,crs,sourceCrsIsSame = false)
      }else{
        val msg = s"输入数据集的坐标系不匹配，必须设置一个统一的坐标系, 输入坐标系包含:${crsSeq.map(_.getName.getCode)}"
        throw NotMatchException(msg)
      }
    }
    var unionRange = JTSUtils.toUnionMultiPolygon(realEnvelopes)
    if(selectRangeOpt.isDefined){
      envelope = selectRangeOpt.get.getEnvelopeInternal.intersection(envelope)
      unionRange = OverlayNGRobust.overlay(unionRange,selectRangeOpt.get, OverlayNG.INTERSECTION)
    }
    //2.获取默认图层列,若存在多个geometry, 则获取指定的geomField
    val gDescriptorCollection = sfts.map(s => s.getAttributeDescriptors.asScala.filter(_.isInstanceOf[GeometryDescriptor]))
    //配置存在多geometry字段
    if(gDescriptorCollection.exists(_.size > 1)){
      if(org.apache.commons.lang3.StringUtils.isEmpty(defaultGeomFields.head)) {
        val msg = s"多图形列下必须指定一个图形列作为默认图形"
        throw NotFoundException(msg)
      }
      for(i <- sfts.indices){
        if(sfts(i).indexOf(defaultGeomFields.head) == -1){
          val msg = s"图层${sfts(i).getTypeName}不包含指定的图形字段:${defaultGeomFields.head}, " +
            s"图层全部字段为:${sfts(i).getAttributeDescriptors.asScala.map(_.getLocalName).mkString(",")}"
          throw NotFoundException(msg)
        }
      }
      val defaultGeometryDescriptor = createGeometryDescriptor(defaultGeomFields.head,new util.HashMap[AnyRef,AnyRef](),crs)
      val otherGeometryDescriptors = gDescriptorCollection.flatMap(_.map(gd => gd.asInstanceOf[GeometryDescriptor]))
      val ogDescriptors = CollectionUtils.distinct(otherGeometryDescriptors,(gd:GeometryDescriptor) => gd.getLocalName).toBuffer
      //移除默认的图形列
      ogDescriptors.remove(ogDescriptors.map(_.getLocalName).indexOf(defaultGeomFields.head))
      val gDescriptors = Array(defaultGeometryDescriptor) ++ (if(CollectionUtils.nonEmpty(ogDescriptors))
        ogDescriptors.map(ogDescriptor => createGeneralGeometryDescriptor(ogDescriptor.getLocalName,new util.HashMap[AnyRef,AnyRef](),ogDescriptor.getCoordinateReferenceSystem)) else
        Array.empty[GeometryDescriptor])
      (gDescriptors,unionRange)
    } else {
      //不存在多geometry字段
      val gNames = gDescriptorCollection.flatMap(_.map(_.getLocalName))
      if(gNames.distinct.size > 1){
        //存在多个geometry字段，需要指定
        if (StringUtils.isBlank(geomFieldName)) {
          val msg = "存在多个geometry字段，必须指定新生成的geometry字段名称!"
          throw ParamException(msg)
        } else {
          // The name is stored as given, unlike the lowercased form in distinctGeoDescriptor.
          defaultGeomFields(0) = geomFieldName
          (Seq(createGeometryDescriptor(geomFieldName,new util.HashMap[AnyRef,AnyRef](),crs,envelope)),unionRange)
        }
      }else{
        defaultGeomFields(0) = gNames.head
        (Seq(createGeometryDescriptor(gNames.head,new util.HashMap[AnyRef,AnyRef](),crs,envelope)),unionRange)
      }
    }
  }

  /**
   * Returns the union of all source extents in targetCrs and appends each extent, in targetCrs, to
   * the caller's realEnvelopes buffer.
   */
  def getUnionEnvelope(realEnvelopes:Buffer[Envelope],
                       sourceEnvInfo:Array[(Envelope,CoordinateReferenceSystem)],
                       targetCrs:CoordinateReferenceSystem,
                       sourceCrsIsSame:Boolean):Envelope = {
    if(sourceCrsIsSame){
      var envelope = new Envelope
      val envelopes = sourceEnvInfo.map(_._1)
      for(i <- envelopes.indices){
        envelope.expandToInclude(envelopes(i))
      }
      // With sourceCrsIsSame, only the first entry's CRS is compared against the target; with no
      // entries the empty envelope is returned.
      if(sourceEnvInfo.nonEmpty && !CrsUtils.compareCrs(sourceEnvInfo(0)._2,targetCrs)){
        // The union box is transformed as a whole, so the result is the transform of the union,
        // while realEnvelopes receives each box transformed on its own.
        envelope = JTSUtils.transform(envelope,sourceEnvInfo(0)._2,targetCrs)
        envelopes.foreach(e => {
          realEnvelopes.append(JTSUtils.transform(e,sourceEnvInfo(0)._2,targetCrs))
        })
      }else{
        envelopes.foreach(realEnvelopes.append(_))
      }
      envelope
    }else{
      val envelope = new Envelope
      for(i <- sourceEnvInfo.indices){
        val (sourceEnv,sourceCRS) = sourceEnvInfo(i)
        // Each box is reprojected with its own CRS before being added, so the union is taken in
        // the target CRS.
        val targetEnv = JTSUtils.transform(sourceEnv,sourceCRS,targetCrs)
        realEnvelopes.append(targetEnv)
        envelope.expandToInclude(targetEnv)
      }
      envelope
    }
  }

  /**
   * unCheckFields selects names case-insensitively; an entry starting with "!" excludes the rest
   * of that name, compared as written without lowercasing. With only exclusions, all fields stay
   * in schema order minus the excluded ones. With explicit names, the output follows the given
   * order. Example: [ID, Name, Geom] with ["!name"] gives [ID, Geom]; with ["geom", "id"] it gives
   * [Geom, ID].
   */
  def selectFields(unCheckFields: Seq[String], descriptors: Seq[AttributeDescriptor]): Seq[AttributeDescriptor] = {
    var fieldOrders = descriptors.map(_.getLocalName.toLowerCase())
    val fieldNameMap = descriptors.map(ad => (ad.getLocalName.toLowerCase, ad)).toMap
    if (CollectionUtils.nonEmpty(unCheckFields)) {
      var unCheckLowerFields = new ArrayBuffer[String]()
      val diffFields = new ArrayBuffer[String]()
      unCheckFields.foreach(fd => {
        if (fd.startsWith("!")) {
          diffFields.append(fd.substring(1))
        } else {
          unCheckLowerFields.append(fd.toLowerCase)
        }
      })
      if (unCheckLowerFields.isEmpty) {
        // Map key order is arbitrary here, but the sort at the end restores schema order through
        // fieldOrders.
        unCheckLowerFields.appendAll(fieldNameMap.keys)
      } else {
        // An explicit selection replaces the ordering, so results come out in the order the caller
        // listed them.
        fieldOrders = unCheckLowerFields.toArray.toBuffer
      }
      unCheckLowerFields = unCheckLowerFields.diff(diffFields)

      // Any mismatch that CollectionUtils.diff reports between the schema names and the remaining
      // selection aborts with VerificationException.
      val diffSeq = CollectionUtils.diff(fieldNameMap.keys.toSeq, unCheckLowerFields)
      if (diffSeq.isDefined) {
        val msg = s"选择的字段不在原始字段中, 选择字段为: ${unCheckLowerFields.mkString(",")}," +
          s" 原始字段为:${fieldNameMap.keys.toSeq.mkString(",")}, 不匹配字段为: ${diffSeq.get.mkString(",")}"
        throw VerificationException(msg)
      }

      val attributeNew = Array.ofDim[AttributeDescriptor](unCheckLowerFields.length)
      var index = 0
      while (index < unCheckLowerFields.size) {
        attributeNew(index) = fieldNameMap.apply(unCheckLowerFields(index))
        index += 1
      }
      // Descriptors are sorted by their position in fieldOrders, either schema order or the
      // caller's order.
      val sorted = attributeNew.sortBy(ad => {
        fieldOrders.indexOf(ad.getLocalName.toLowerCase())
      })
      sorted.toSeq
    } else {
      // With no selection, the descriptors are returned untouched.
      descriptors
    }
  }

  /**
   * 构建属性描述
   *
   * @param attributeName   : 名称
   * @param clz             ：类型
   * @param userdata       ：用户数据
   * @param defaultValue   ：默认值
   * @param fieldLength    ：字段长度
   * @param minOccurs      : 属性最少出现次数，Geometry属性请传null
   * @param maxOccurs      : 属性最大出现次数，Geometry属性请传null
   * @param isNillable     : 该属性是否可以为null,默认为true
   * @return
   */
  def createAttributeDescriptor(attributeName: String,
                                clz: Class[_],
                                userdata: java.util.Map[_, _],
                                defaultValue: AnyRef,
                                fieldLength: Int,
                                minOccurs: Integer = null,
                                maxOccurs: Integer = null,
                                isNillable: Boolean = true): AttributeDescriptor = {
    // Null occurrence bounds and non-positive lengths leave the builder's defaults, so a length of
    // -1 from FeatureTypes.getFieldLength sets nothing.
    val descriptorBuilder = new AttributeTypeBuilder
    if (minOccurs != null)
      descriptorBuilder.setMinOccurs(minOccurs)
    if (maxOccurs != null)
      descriptorBuilder.setMaxOccurs(maxOccurs)
    if (fieldLength > 0)
      descriptorBuilder.setLength(fieldLength)
    descriptorBuilder.setNillable(isNillable)
    descriptorBuilder.setBinding(clz)
    descriptorBuilder.setDefaultValue(defaultValue)
    // User data entries are copied one by one into the type; a null or empty map adds nothing.
    if (userdata != null && !userdata.isEmpty) {
      userdata.forEach((key,value) => {
        descriptorBuilder.addUserData(key,value)
      })
    }
    val attributeType = descriptorBuilder.buildType()
    descriptorBuilder.buildDescriptor(attributeName, attributeType)
  }

  /**
   * 生成SimpleFeatureType
   *
   * @param attributeDescriptors
   * @return
   */
  def createSimpleFeatureType(storageName: AtlasDataName,
                              attributeDescriptors: Seq[AttributeDescriptor],
                              geomField: String): SimpleFeatureType = {
    val sftBuilder = new SimpleFeatureTypeBuilder
    // An empty namespace becomes a null namespace in the NameImpl, which gives a name with only a
    // local part.
    if (StringUtils.isEmpty(storageName.nameSpace))
      sftBuilder.setName(new NameImpl(null, storageName.localName))
    else
      sftBuilder.setName(new NameImpl(storageName.nameSpace, storageName.localName))
    sftBuilder.addAll(attributeDescriptors.asJava)
    // A blank geomField leaves the builder's own default geometry choice in place.
    if (org.apache.commons.lang3.StringUtils.isNotBlank(geomField))
      sftBuilder.setDefaultGeometry(geomField)
    sftBuilder.buildFeatureType()
  }

  /**
   * Rebuilds sft with the same name, abstract flag and descriptors, changing only which column is
   * the default geometry.
   */
  def createSimpleFeatureType(sft:SimpleFeatureType,geomField: String): SimpleFeatureType = {
    val sftBuilder = new SimpleFeatureTypeBuilder
    sftBuilder.setName(sft.getName)
    sftBuilder.setAbstract(sft.isAbstract)
    sftBuilder.addAll(sft.getAttributeDescriptors)
    sftBuilder.setDefaultGeometry(geomField)
    sftBuilder.buildFeatureType()
  }

  /**
   * 合并两个Shape字段的userdata
   * @param userdata1
   * @param userdata2
   * @return
   */
  private def combineShapeUserdata(userdata1:java.util.Map[AnyRef,AnyRef],userdata2:java.util.Map[AnyRef,AnyRef]):java.util.Map[AnyRef,AnyRef] = {
    // Entries of userdata2 overwrite entries of userdata1 with the same key.
    val combineUserdata = new java.util.HashMap[AnyRef,AnyRef]()
    combineUserdata.putAll(userdata1)
    combineUserdata.putAll(userdata2)
    combineUserdata
  }

  /**
   * 重名校验
   * @param aAttributes
   * @param bAttributes
   * @param aSuffix
   * @param bSuffix
   */
  def verifyAttributeNoDuplicate(aAttributes:Seq[AttributeDescriptor],bAttributes:Seq[AttributeDescriptor],aSuffix:Option[String],bSuffix:Option[String]):Unit = {
    // Names are combined with each side's optional suffix through NameUtils before comparison, so
    // a suffix can resolve a clash.
    val aFields = aAttributes.map(descriptor => NameUtils.combineFieldName(descriptor.getLocalName,aSuffix))
    val bFields = bAttributes.map(descriptor => NameUtils.combineFieldName(descriptor.getLocalName,bSuffix))
    verifyFieldNoDuplicate(aFields,bFields)
  }

  /**
   * 计算bFields的重命名情况
   * @param aSft
   * @param bSft
   * @return
   */
  def getBRenameFieldMap(aSft:SimpleFeatureType,bSft:SimpleFeatureType):Option[Map[String,String]] = {
    //左右数据集中去除默认图形的字段名
    val aAds = getAttributesNoDefaultGeometry(aSft).map(_.getLocalName)
    // Only the default geometry columns are excluded, so other geometry columns take part in the
    // clash check.
    val bAds = getAttributesNoDefaultGeometry(bSft).map(_.getLocalName)
    val intersectFieldOpt = CollectionUtils.intersect(aAds,bAds)
    if(intersectFieldOpt.isDefined){
      val intersectAds = intersectFieldOpt.get
      // abAds is the pool of all names, with A's names before B's, and each replacement is made
      // unique against this pool.
      val abAds = (aAds ++ bAds).toArray
      val renameIntersect = new Array[String](intersectAds.size)
      //B数据集需要额外进行重命名操作
      for (i <- intersectAds.indices) {
        renameIntersect(i) = com.garralin.atlas.common.utils.StringUtils.getUniqueStringFromSeq(intersectAds(i),abAds)
        // The last occurrence is B's copy, since B's names follow A's. Replacing it puts the new
        // name into the pool, so later replacements avoid it too.
        abAds(abAds.lastIndexOf(intersectAds(i))) = renameIntersect(i)
      }
      // The map is keyed by the shared original name; None means the two schemas share no names.
      Some(intersectAds.zip(renameIntersect).toMap)
    }else{
      None
    }
  }

  /**
   * 构建重命名信息
   * @param sft
   * @param suffixOpt
   * @return
   */
  def getRenameMapOpt(sft:SimpleFeatureType,suffixOpt:Option[String]): Option[Map[String,String]] = {
    // Every non-default-geometry field is mapped to its name combined with the suffix; without a
    // suffix there is no rename map.
    if(suffixOpt.isDefined){
      val rawFieldNames = getAttributesNoDefaultGeometry(sft).map(_.getLocalName)
      Some(rawFieldNames.map(rFieldName => rFieldName -> NameUtils.combineFieldName(rFieldName,suffixOpt)).toMap)
    }else{
      None
    }
  }

  /**
   * 重名校验
   * @param aFields
   * @param bFields
   */
  def verifyFieldNoDuplicate(aFields:Seq[String],bFields:Seq[String]):Unit = {
    // Any shared name between the two lists throws DuplicateException listing both lists.
    if (CollectionUtils.intersect(aFields, bFields).isDefined) {
      val msg = s"两个数据集字段中包含重复字段, 第一个字段集合为: ${aFields.mkString(",")}, 第二个字段集合为: ${bFields.mkString(",")}"
      throw DuplicateException(msg)
    }
  }

  /**
   * 构建图形属性描述
   *
   * @param geoField :图形字段名
   * @param crs      :坐标系
   * @return
   */
  def createGeometryDescriptor(geoField: String,
                               userdata:java.util.Map[AnyRef,AnyRef],
                               crs: CoordinateReferenceSystem): GeometryDescriptor = {
    // No bbox is set, and the column is non-nillable with a plain Geometry binding.
    createGeometryDescriptor(geoField,userdata,crs,null,classOf[Geometry],nillable = false)
  }

  /**
   * 构建图形属性描述
   *
   * @param geoField :图形字段名
   * @param crs      :坐标系
   * @return
   */
  def createGeometryDescriptor(geoField: String,
                               userdata:java.util.Map[AnyRef,AnyRef],
                               crs: CoordinateReferenceSystem,
                               envelope: Envelope): GeometryDescriptor = {
    createGeometryDescriptor(geoField,userdata,crs,envelope,classOf[Geometry],nillable = false)
  }

  def createGeometryDescriptor(geoField: String,
                               userdata: java.util.Map[AnyRef,AnyRef],
                               crs: CoordinateReferenceSystem,
                               envelope: Envelope,
                               geometryClass:Class[_ <: Geometry],
                               nillable:Boolean): GeometryDescriptor = {
    // setCRS and setBBox write into the passed userdata map itself, so the caller's map is
    // changed. The callers shown pass fresh or freshly merged maps, except
    // renameAttributeDescriptor, which passes the source descriptor's own map.
    val descriptorBuilder = new AttributeTypeBuilder
    descriptorBuilder.setName(geoField)
    descriptorBuilder.setBinding(geometryClass)
    descriptorBuilder.setNillable(nillable)
    if(crs != null) {
      userdata.setCRS(crs)
      descriptorBuilder.setCRS(crs)
    }
    // A bbox is stored only when the envelope is non-empty per BBoxUtils; the shorter overloads
    // pass null here.
    if(BBoxUtils.nonEmpty(envelope)){
      userdata.setBBox(envelope)
    }
    // Copying happens after the CRS and bbox are written, so those entries reach the descriptor's
    // user data.
    userdata.forEach((key,value) => {
      descriptorBuilder.addUserData(key,value)
    })

    val geometryType = descriptorBuilder.buildGeometryType()
    descriptorBuilder.buildDescriptor(geoField, geometryType)
  }

  /**
   * 当前geometry允许为空
   * @param geoField
   * @param userdata
   * @param crs
   * @return
   */
  def createGeneralGeometryDescriptor(geoField: String,
                                      userdata:java.util.Map[AnyRef,AnyRef],
                                      crs: CoordinateReferenceSystem): GeometryDescriptor = {
    // Unlike createGeometryDescriptor, this column is nillable and defaults to an empty
    // 2-dimensional geometry from gf, and no bbox is stored.
    val descriptorBuilder = new AttributeTypeBuilder
    descriptorBuilder.setName(geoField)
    descriptorBuilder.setBinding(classOf[Geometry])
    descriptorBuilder.setNillable(true)
    descriptorBuilder.setDefaultValue(gf.createEmpty(2))
    if(crs != null) {
      userdata.setCRS(crs)
      descriptorBuilder.setCRS(crs)
    }
    userdata.forEach((key,value) => {
      descriptorBuilder.addUserData(key,value)
    })

    val geometryType = descriptorBuilder.buildGeometryType()
    descriptorBuilder.buildDescriptor(geoField, geometryType)
  }

  def setCRS(userdata:java.util.Map[Any,Any],crs_epsg:Int,crs_wkt:String):Unit = {
    // A positive EPSG code takes precedence, and WKT is used only when no EPSG code is given. Each
    // is stored as a string under its own spatialOpt key, and with neither available
    // NotFoundException is thrown.
    if(crs_epsg > 0 ){
      userdata.put(spatialOpt.CRS_EPSG,s"$crs_epsg")
    }else if (StringUtils.isNotEmpty(crs_wkt)){
      userdata.put(spatialOpt.CRS_WKT,s"$crs_wkt")
    }else{
      val msg = s"未发现可以设置的坐标系!"
      throw NotFoundException(msg)
    }
  }

  def setCRS(userdata:java.util.Map[Any,Any],crs_epsg:Int):Unit = {
    // -1 disables the EPSG branch, leaving the WKT path.
    setCRS(userdata,crs_epsg,null)
  }

  def setCRS(userdata:java.util.Map[Any,Any],crs_wkt:String):Unit = {
    // -1 skips the EPSG branch, so crs_wkt must be non-empty or NotFoundException is thrown.
    setCRS(userdata,-1,crs_wkt)
  }

  /**
   * 计算schema的标准字段
   * @param sft
   */
  def getStandardFieldLength(sft:SimpleFeatureType):Array[(Int,Int)] = {
    // Geometry and byte-array attributes yield null and are skipped, so the result can be shorter
    // than the attribute count, and its positions need not match attribute indexes.
    val fl = Buffer[(Int,Int)]()
    for(index <- 0 until sft.getAttributeCount){
      val aType = sft.getDescriptor(index)
      val tuple = getStandardFieldLength(aType)
      if(tuple != null) fl.append(tuple)
    }
    fl.toArray
  }

  def getStandardFieldLength(aType:AttributeDescriptor): (Int, Int) = {
    val colType = aType.getType.getBinding
    // FeatureTypes.getFieldLength gives -1 when no length restriction exists, and that is treated
    // as 255.
    var fieldLen = FeatureTypes.getFieldLength(aType)
    if (fieldLen == -1) fieldLen = 255
    colType match {
      // Integer, short and byte are capped at 9 digits; an unrestricted Integer gives (9, 0).
      case c if Seq(classOf[java.lang.Integer], classOf[Int], classOf[java.lang.Short], classOf[Short], classOf[java.lang.Byte], classOf[Byte]).contains(c) => //整型
        (Math.min(fieldLen, 9), 0)
      case numType if Seq(classOf[java.lang.Long], classOf[Long]).contains(numType) => //长整型
        (Math.min(fieldLen, 19), 0)
      case numType if Seq(classOf[BigInteger], classOf[BigInt]).contains(numType) => //大整型
        (Math.min(fieldLen, 33), 0)
      case numType if Seq(classOf[java.lang.Float], classOf[Float]).contains(numType) => //单精度
        val l = Math.min(fieldLen, 24)
        // Decimals are the length minus 2, capped at 15: an unrestricted Float gives l = 24, d =
        // min(22, 15) = 15.
        val d = Math.min(Math.max(l - 2, 0), 15)
        (l, d)
      case numType if Seq(classOf[java.lang.Double], classOf[Double]).contains(numType) => //双精度
        val l = Math.min(fieldLen, 33)
        // A Double of length 20 gives (20, min(18, 15)) = (20, 15); an unrestricted one gives (33,
        // 15).
        val d = Math.min(Math.max(l - 2, 0), 15)
        (l, d)
      case numType if classOf[Number].isAssignableFrom(numType) => //其他数值型都按照双精度处理
        val l = Math.min(fieldLen, 33)
        // Other Number types have no 15-decimal cap: an unrestricted one gives (33, 31).
        val d = Math.max(l - 2, 0)
        (l, d)
      // Dates keep the raw length, which is 255 when unrestricted.
      case dateType if classOf[java.util.Date].isAssignableFrom(dateType) || classOf[Calendar].isAssignableFrom(dateType) => //  日期型
        (fieldLen, 0)
      case booType if Seq(classOf[java.lang.Boolean], classOf[Boolean]).contains(booType) => //布尔型
        (1, 0)
      // Strings and UUIDs are capped at 254, as is the fallback case below.
      case strType if classOf[CharSequence].isAssignableFrom(strType) || colType == classOf[UUID] => // 字符串型
        (Math.min(254, fieldLen), 0)
      case gType if classOf[Geometry].isAssignableFrom(gType) =>
        null
      case arrType if arrType == classOf[Array[Byte]] => null //图片等字段暂不解析
      case _ => //其他
        (Math.min(254, fieldLen), 0)
    }
  }

  /**
   * 重命名字段
   * @param ad
   * @param nName
   * @return
   */
  def renameAttributeDescriptor(ad:AttributeDescriptor,nName:String):AttributeDescriptor = {
    // Geometry columns are rebuilt with a plain Geometry binding, nillable and with no bbox,
    // keeping only the CRS and user data. Other attributes keep their binding, user data, default,
    // length, occurrence bounds and nillability under the new name.
    ad match {
      case descriptor: GeometryDescriptor =>
        createGeometryDescriptor(nName,ad.getUserData,descriptor.getCoordinateReferenceSystem,null,classOf[Geometry],nillable = true)
      case _ =>
        createAttributeDescriptor(nName,ad.getType.getBinding,ad.getUserData,
          ad.getDefaultValue,FeatureTypes.getFieldLength(ad),ad.getMinOccurs,ad.getMaxOccurs,ad.isNillable)
    }
  }
}
