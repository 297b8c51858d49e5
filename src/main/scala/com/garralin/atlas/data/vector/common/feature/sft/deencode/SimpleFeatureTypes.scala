/*
 * Writes a feature type as a spec string and builds a feature type from one. An attribute is
 * name:Type followed by :key=value options, attributes are joined by commas, a leading * marks the
 * default geometry, and the type's own user data follows a semicolon as key=value pairs, e.g.
 * *geometry:Point:srid='4326',name:String:length='20';atlas.sft.count='3'. Option and user data
 * values are quoted with single quotes (a quote inside doubled), names only when they hold a
 * separator, so WKT and other text with commas survives. Geometry attributes carry their CRS as
 * srid (EPSG code) or crs (WKT); user data keeps String keys, its values written as text.
 */
package com.garralin.atlas.data.vector.common.feature.sft.deencode

import java.util

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.vector.common.crs.{FIND_SRID, RichCRS, SRID_WKT_TO_CRS}
import com.garralin.atlas.data.vector.common.feature.sft.SimpleFeatureTypeUtils
import org.geotools.feature.FeatureTypes
import org.locationtech.jts.geom.Geometry
import org.opengis.feature.`type`.{AttributeDescriptor, GeometryDescriptor}
import org.opengis.feature.simple.SimpleFeatureType

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.Try

object SimpleFeatureTypes {

  private val OPT_SRID = "srid"
  private val OPT_CRS = "crs"
  private val OPT_LENGTH = "length"
  private val OPT_NILLABLE = "nillable"
  /**
   * These options are written from the descriptor itself, so user data entries under the same keys
   * are dropped when encoding; createType removes them from the option map before the rest becomes
   * user data.
   */
  private val RESERVED = Seq(OPT_SRID, OPT_CRS, OPT_LENGTH, OPT_NILLABLE)

  def encodeType(sft: SimpleFeatureType, includeUserData: Boolean): String = {
    // Null when the type has no default geometry, so no attribute gets the leading star.
    val defaultGeom = Option(sft.getGeometryDescriptor).map(_.getLocalName).orNull
    val attributes = sft.getAttributeDescriptors.asScala.map(ad => {
      val sb = new StringBuilder
      if (ad.getLocalName == defaultGeom) sb.append("*")
      sb.append(quoteName(ad.getLocalName)).append(":").append(SimpleFeatureSpec.typeEncode(ad.getType.getBinding))
      ad match {
        case gd: GeometryDescriptor if gd.getCoordinateReferenceSystem != null =>
          // A failing SRID lookup becomes -1, and any SRID of 0 or less falls back to the one-line
          // WKT under crs.
          val srid = Try(FIND_SRID(gd.getCoordinateReferenceSystem)).getOrElse(-1)
          if (srid > 0) appendOption(sb, OPT_SRID, srid.toString)
          else appendOption(sb, OPT_CRS, gd.getCoordinateReferenceSystem.toLineWKT)
        case _ =>
      }
      // Only positive lengths are written; createType reads a missing length as -1.
      val length = FeatureTypes.getFieldLength(ad)
      if (length > 0) appendOption(sb, OPT_LENGTH, length.toString)
      // Written only when false, because createType treats a missing nillable option as true.
      if (!ad.isNillable) appendOption(sb, OPT_NILLABLE, "false")
      if (includeUserData) {
        userDataEntries(ad.getUserData).filterNot(e => RESERVED.contains(e._1)).foreach(e => appendOption(sb, e._1, e._2))
      }
      sb.toString()
    })
    val spec = attributes.mkString(",")
    if (includeUserData && !sft.getUserData.isEmpty) {
      spec + ";" + userDataEntries(sft.getUserData).map(e => e._1 + "=" + quote(e._2)).mkString(",")
    } else spec
  }

  def createType(typeName: String, spec: String): SimpleFeatureType = {
    // The split ignores separators inside quotes, so a semicolon in quoted WKT stays inside its
    // attribute; only the first two parts are read.
    val parts = split(spec, ';')
    var defaultGeom: String = null
    // Empty pieces are skipped, so an empty spec or a trailing comma adds no attribute.
    val descriptors = split(parts.head, ',').filter(_.nonEmpty).map(attribute => {
      val tokens = split(attribute, ':')
      var name = tokens.head
      // The star sits outside the quotes, so it is stripped before unquoting, e.g. *'a,b' becomes
      // 'a,b' and then a,b.
      if (name.startsWith("*")) {
        name = name.substring(1)
        defaultGeom = unquote(name)
      }
      name = unquote(name)
      // An unknown short name goes to Class.forName, which throws when no such class exists.
      val binding = SimpleFeatureSpec.typeDecode(tokens(1))
      val options = new util.HashMap[AnyRef, AnyRef]()
      tokens.drop(2).foreach(option => {
        val index = option.indexOf('=')
        // Splits at the first '=', so the value itself may hold '='.
        options.put(option.substring(0, index), unquote(option.substring(index + 1)))
      })
      // The reserved options are taken out of the map so that only user options reach the
      // descriptor's user data.
      val length = Option(options.remove(OPT_LENGTH)).map(_.toString.toInt).getOrElse(-1)
      val nillable = Option(options.remove(OPT_NILLABLE)).forall(_.toString.toBoolean)
      val srid = Option(options.remove(OPT_SRID)).map(_.toString.toInt).getOrElse(-1)
      val crsWkt = Option(options.remove(OPT_CRS)).map(_.toString).orNull
      if (classOf[Geometry].isAssignableFrom(binding)) {
        // A CRS is built only when srid or crs was given; otherwise the geometry has none.
        val crs = if (srid > 0 || crsWkt != null) SRID_WKT_TO_CRS(srid, crsWkt) else null
        SimpleFeatureTypeUtils.createGeometryDescriptor(name, options, crs, null,
          binding.asInstanceOf[Class[_ <: Geometry]], nillable): AttributeDescriptor
      } else {
        SimpleFeatureTypeUtils.createAttributeDescriptor(name, binding, options, null, length, isNillable = nillable)
      }
    })
    // The type name splits at its last colon, e.g. ns:roads gives namespace ns and name roads;
    // without a colon the namespace is empty.
    val index = typeName.lastIndexOf(':')
    val dataName = if (index < 0) AtlasDataName("", typeName)
    else AtlasDataName(typeName.substring(0, index), typeName.substring(index + 1))
    val sft = SimpleFeatureTypeUtils.createSimpleFeatureType(dataName, descriptors, defaultGeom)
    if (parts.length > 1) {
      split(parts(1), ',').filter(_.nonEmpty).foreach(entry => {
        val index = entry.indexOf('=')
        // Values come back as strings whatever their type was before encoding.
        sft.getUserData.put(entry.substring(0, index), unquote(entry.substring(index + 1)))
      })
    }
    sft
  }

  private def userDataEntries(userData: util.Map[AnyRef, AnyRef]): Seq[(String, String)] = {
    // Entries with non-String keys or null values are dropped; other values are written through
    // toString.
    userData.asScala.toSeq.collect { case (key: String, value) if value != null => (key, value.toString) }
  }

  private def appendOption(sb: StringBuilder, key: String, value: String): Unit = {
    sb.append(":").append(key).append("=").append(quote(value))
  }

  /**
   * E.g. O'Neil becomes 'O''Neil'.
   */
  private def quote(value: String): String = "'" + value.replace("'", "''") + "'"

  private def quoteName(name: String): String = {
    // Besides the separators, a quote or star in a name also forces quoting, so a leading star can
    // only mean the default geometry.
    if (name.exists(c => ",:;='*".indexOf(c) >= 0)) quote(name) else name
  }

  private def unquote(value: String): String = {
    // Needs at least two characters, so a lone quote is returned unchanged.
    if (value.length >= 2 && value.startsWith("'") && value.endsWith("'")) {
      value.substring(1, value.length - 1).replace("''", "'")
    } else value
  }

  //在引号之外按分隔符拆分
  private def split(string: String, separator: Char): Seq[String] = {
    val result = mutable.Buffer[String]()
    val current = new StringBuilder
    var quoted = false
    string.foreach(c => {
      // A doubled quote flips the state twice, e.g. in 'a''b,c' the comma is still inside quotes
      // and kept.
      if (c == '\'') quoted = !quoted
      if (c == separator && !quoted) {
        result.append(current.toString())
        current.clear()
      } else current.append(c)
    })
    // The last piece is always added, so a string without the separator gives one element and an
    // empty string gives one empty element.
    result.append(current.toString())
    result
  }
}
