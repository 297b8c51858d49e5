/*
 * Reads a GeoJSON FeatureCollection held in a string into features, honouring its "crs" member
 * (a name such as EPSG:4490 or urn:ogc:def:crs:EPSG::4490; without one the CRS is EPSG:4326, as
 * GeoJSON defines). The feature type has the geometry first under "geometry", then every property
 * in the order it first appears, bound to the type of its values: whole numbers Integer or Long,
 * other numbers Double, booleans Boolean, text, objects and arrays String (mixed numbers widen,
 * other mixtures become String).
 * The type also carries the feature count and the envelope of all geometries.
 */
package org.geotools.data.geojson

import com.fasterxml.jackson.databind.node.JsonNodeType
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.garralin.atlas.common.error.{NotMatchException, NotSupportException}
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.vector.common.crs.GET_CRS_EPSG
import com.garralin.atlas.data.vector.common.feature.sf.SimpleFeatureBuilderUtils
import com.garralin.atlas.data.vector.common.feature.sft.{RichSimpleFeatureType, SimpleFeatureTypeUtils}
import com.garralin.atlas.dataset.vector.common.AtlasVectorAttribute
import org.locationtech.jts.geom.{Envelope, Geometry, GeometryFactory}
import org.locationtech.jts.io.geojson.GeoJsonReader
import org.opengis.feature.`type`.AttributeDescriptor
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * 解析后的要素集合
 */
class GeoJSONFeatureCollection(schema: SimpleFeatureType, features: Seq[SimpleFeature]) {
  def getSchema: SimpleFeatureType = schema

  /**
   * Each call starts a new iterator over the same features.
   */
  def features(): Iterator[SimpleFeature] = features.iterator
}

object GeoJSONReaderWithCrs {

  val GEOMETRY_NAME = "geometry"

  val DEFAULT_EPSG = 4326

  /**
   * Matches case-insensitively up to "EPSG:", then an optional segment of digits and dots ending
   * in a colon, then the code. "EPSG:4490", "urn:ogc:def:crs:EPSG::4490" and
   * "urn:ogc:def:crs:EPSG:6.6:4326" give 4490, 4490 and 4326.
   */
  private val CRS_PATTERN = "(?i).*EPSG:(?:[\\d.]*:)?(\\d+)$".r

  def parseFeatureCollection(json: String): GeoJSONFeatureCollection = {
    val root = new ObjectMapper().readTree(json)
    // A root without a "type" of "FeatureCollection" gives an empty text from path and is
    // rejected.
    if (root == null || !"FeatureCollection".equals(root.path("type").asText())) {
      throw NotMatchException("GeoJSON内容必须为FeatureCollection!")
    }
    val crs = GET_CRS_EPSG(getEpsg(root))
    val geometryReader = new GeoJsonReader(new GeometryFactory())
    // A missing "features" member is a missing node with no elements, which gives a collection of
    // zero features.
    val featureNodes = root.path("features").elements().asScala.toSeq

    //按首次出现的顺序收集属性及其类型
    val bindings = mutable.LinkedHashMap[String, Class[_]]()
    // The bindings are gathered over all features in a first pass, so the type is fixed before any
    // feature is built. A property seen for the first time passes null as its earlier binding.
    featureNodes.foreach(node => node.path("properties").fields().asScala.foreach(entry => {
      bindings.put(entry.getKey, AtlasVectorAttribute.mergeBinding(bindings.getOrElse(entry.getKey, null),
        getBinding(entry.getValue)))
    }))
    // Geometries line up by index with featureNodes. A missing or non-object geometry becomes null
    // and does not widen the envelope, so the envelope stays empty when no feature has a geometry.
    val geometries = featureNodes.map(node => {
      val geometryNode = node.path(GEOMETRY_NAME)
      if (geometryNode.isObject) geometryReader.read(geometryNode.toString) else null
    })
    val envelope = new Envelope()
    geometries.filter(_ != null).foreach(g => envelope.expandToInclude(g.getEnvelopeInternal))

    val geometryUserData = new java.util.HashMap[AnyRef, AnyRef]()
    val descriptors: Seq[AttributeDescriptor] = SimpleFeatureTypeUtils.createGeometryDescriptor(GEOMETRY_NAME,
      geometryUserData, crs, envelope, classOf[Geometry], nillable = true) +:
      bindings.toSeq.map { case (name, binding) =>
        // A property whose values were all null has no binding and is declared as String.
        SimpleFeatureTypeUtils.createAttributeDescriptor(name, Option(binding).getOrElse(classOf[String]),
          new java.util.HashMap[AnyRef, AnyRef](), null, -1)
      }
    val typeName = if (root.path("name").isTextual) root.path("name").asText() else "features"
    val sft = SimpleFeatureTypeUtils.createSimpleFeatureType(AtlasDataName("", typeName), descriptors, GEOMETRY_NAME)
    // The count covers every feature, including those without a geometry.
    RichSimpleFeatureType(sft).setCount(featureNodes.size)

    val sfb = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(sft)
    val features = featureNodes.indices.map(i => {
      val properties = featureNodes(i).path("properties")
      // The geometry comes first, then the properties in LinkedHashMap order, matching the
      // descriptor order. A property absent from a feature gives null from get, so its value is
      // null.
      val values = Array[Any](geometries(i)) ++ bindings.toSeq.map { case (name, binding) =>
        getValue(properties.get(name), Option(binding).getOrElse(classOf[String]))
      }
      val idNode = featureNodes(i).path("id")
      // Without an id, the third feature of a collection with no name becomes "features.3". A
      // numeric id 7 becomes "7".
      val id = if (idNode.isMissingNode || idNode.isNull) s"$typeName.${i + 1}" else idNode.asText()
      SimpleFeatureBuilderUtils.createSimpleFeature(sfb, values, id)
    })
    new GeoJSONFeatureCollection(sft, features)
  }

  private def getEpsg(root: JsonNode): Int = {
    val name = root.path("crs").path("properties").path("name")
    if (name.isMissingNode || name.isNull) {
      DEFAULT_EPSG
    } else name.asText() match {
      // A code too long for an Int makes toInt throw NumberFormatException.
      case CRS_PATTERN(code) => code.toInt
      case "urn:ogc:def:crs:OGC:1.3:CRS84" | "urn:ogc:def:crs:OGC::CRS84" => DEFAULT_EPSG
      case other => throw NotSupportException(s"不支持当前GeoJSON的坐标系:$other")
    }
  }

  private def getBinding(node: JsonNode): Class[_] = node.getNodeType match {
    case JsonNodeType.NULL | JsonNodeType.MISSING => null
    case JsonNodeType.NUMBER =>
      // 5 gives Integer, 3000000000 gives Long, and 2.5 or an integer beyond the Long range gives
      // Double.
      if (node.canConvertToInt && node.isIntegralNumber) classOf[java.lang.Integer]
      else if (node.canConvertToLong && node.isIntegralNumber) classOf[java.lang.Long]
      else classOf[java.lang.Double]
    case JsonNodeType.BOOLEAN => classOf[java.lang.Boolean]
    case _ => classOf[String]
  }

  /**
   * Values follow the merged binding, not their own node type: 5 under a Long binding becomes 5L,
   * and under Double it becomes 5.0. Under a String binding, text is kept as it is, while a
   * number, object or array becomes its JSON text, such as "5" or "{\"a\":1}".
   */
  private def getValue(node: JsonNode, binding: Class[_]): Any = {
    if (node == null || node.isNull) null
    else if (binding == classOf[java.lang.Integer]) Integer.valueOf(node.asInt())
    else if (binding == classOf[java.lang.Long]) java.lang.Long.valueOf(node.asLong())
    else if (binding == classOf[java.lang.Double]) java.lang.Double.valueOf(node.asDouble())
    else if (binding == classOf[java.lang.Boolean]) java.lang.Boolean.valueOf(node.asBoolean())
    else if (node.isTextual) node.asText()
    else node.toString
  }
}
