/*
 * Stand-in for GeoTools' simple feature implementations and builders (org.geotools.feature.simple):
 * SimpleFeatureTypeImpl, SimpleFeatureImpl, SimpleFeatureTypeBuilder and SimpleFeatureBuilder.
 * Only the members this project calls.
 */
package org.geotools.feature.simple

import java.util.{Objects, UUID}

import org.apache.commons.lang3.ClassUtils
import org.geotools.feature.NameImpl
import org.opengis.feature.Property
import org.opengis.feature.`type`.{AttributeDescriptor, GeometryDescriptor, Name, PropertyType}
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}
import org.opengis.referencing.crs.CoordinateReferenceSystem

import scala.collection.JavaConverters._

class SimpleFeatureTypeImpl(name: Name,
                            schema: java.util.List[AttributeDescriptor],
                            defaultGeometry: GeometryDescriptor,
                            isAbstractType: Boolean) extends SimpleFeatureType {
  private val descriptors = java.util.Collections.unmodifiableList(new java.util.ArrayList(schema))
  private val index = descriptors.asScala.zipWithIndex.map { case (ad, i) => ad.getLocalName -> i }.reverse.toMap
  private val userData = new java.util.HashMap[AnyRef, AnyRef]()

  override def getName: Name = name

  override def getTypeName: String = name.getLocalPart

  override def isAbstract: Boolean = isAbstractType

  override def getAttributeDescriptors: java.util.List[AttributeDescriptor] = descriptors

  override def getDescriptor(name: String): AttributeDescriptor = {
    val i = indexOf(name)
    if (i < 0) null else descriptors.get(i)
  }

  override def getDescriptor(index: Int): AttributeDescriptor = descriptors.get(index)

  override def getType(index: Int): PropertyType = descriptors.get(index).getType

  override def getAttributeCount: Int = descriptors.size()

  override def indexOf(name: String): Int = index.getOrElse(name, -1)

  override def getGeometryDescriptor: GeometryDescriptor = defaultGeometry

  override def getCoordinateReferenceSystem: CoordinateReferenceSystem =
    if (defaultGeometry == null) null else defaultGeometry.getCoordinateReferenceSystem

  override def getUserData: java.util.Map[AnyRef, AnyRef] = userData

  override def equals(other: Any): Boolean = other match {
    case t: SimpleFeatureType => (t eq this) || (name == t.getName && isAbstractType == t.isAbstract &&
      descriptors == t.getAttributeDescriptors && Objects.equals(defaultGeometry, t.getGeometryDescriptor))
    case _ => false
  }

  override def hashCode(): Int = Objects.hash(name, descriptors)

  override def toString: String =
    s"SimpleFeatureTypeImpl ${name.getURI} ${descriptors.asScala.map(d => d.getLocalName + ":" + d.getType.getBinding.getSimpleName).mkString(",")}"
}

class SimpleFeatureImpl(values: Array[AnyRef], featureType: SimpleFeatureType, id: String) extends SimpleFeature {
  private val userData = new java.util.HashMap[AnyRef, AnyRef]()

  override def getID: String = id

  override def getFeatureType: SimpleFeatureType = featureType

  /** A copy: changing the list leaves the feature as it was. */
  override def getAttributes: java.util.List[AnyRef] = new java.util.ArrayList(java.util.Arrays.asList(values: _*))

  override def getAttribute(name: String): AnyRef = {
    val i = featureType.indexOf(name)
    if (i < 0) null else values(i)
  }

  override def getAttribute(index: Int): AnyRef = values(index)

  override def setAttribute(name: String, value: Any): Unit = {
    val i = featureType.indexOf(name)
    if (i < 0) throw new IllegalArgumentException(s"Unknown attribute $name in ${featureType.getTypeName}")
    values(i) = value.asInstanceOf[AnyRef]
  }

  private def geometryIndex: Int = {
    val gd = featureType.getGeometryDescriptor
    if (gd == null) -1 else featureType.indexOf(gd.getLocalName)
  }

  override def getDefaultGeometry: AnyRef = if (geometryIndex < 0) null else values(geometryIndex)

  private class AttributeProperty(i: Int) extends Property {
    override def getName: Name = featureType.getDescriptor(i).getName

    override def getValue: AnyRef = values(i)
  }

  override def getProperty(name: String): Property = {
    val i = featureType.indexOf(name)
    if (i < 0) null else new AttributeProperty(i)
  }

  override def getProperties: java.util.Collection[Property] =
    new java.util.ArrayList[Property](values.indices.map(i => new AttributeProperty(i): Property).asJava)

  override def getUserData: java.util.Map[AnyRef, AnyRef] = userData

  override def equals(other: Any): Boolean = other match {
    case f: SimpleFeature => Objects.equals(id, f.getID) && featureType == f.getFeatureType && getAttributes == f.getAttributes
    case _ => false
  }

  override def hashCode(): Int = Objects.hash(id, featureType)

  override def toString: String = s"SimpleFeatureImpl:${featureType.getTypeName}=[$id ${values.mkString(", ")}]"
}

class SimpleFeatureTypeBuilder {
  private var name: Name = _
  private var isAbstractType = false
  private var defaultGeometry: String = _
  private val attributes = new java.util.ArrayList[AttributeDescriptor]()

  def setName(name: String): Unit = this.name = new NameImpl(name)

  def setName(name: Name): Unit = this.name = name

  def setAbstract(isAbstract: Boolean): Unit = this.isAbstractType = isAbstract

  def setDefaultGeometry(name: String): Unit = this.defaultGeometry = name

  def add(descriptor: AttributeDescriptor): Unit = attributes.add(descriptor)

  def addAll(descriptors: java.util.List[AttributeDescriptor]): Unit = attributes.addAll(descriptors)

  /** The named geometry is the default when there is one, else the first geometry attribute. */
  def buildFeatureType(): SimpleFeatureType = {
    val geometries = attributes.asScala.collect { case g: GeometryDescriptor => g }
    val geometry = geometries.find(_.getLocalName == defaultGeometry).orElse(geometries.headOption).orNull
    val sft = new SimpleFeatureTypeImpl(name, attributes, geometry, isAbstractType)
    name = null; isAbstractType = false; defaultGeometry = null
    attributes.clear()
    sft
  }
}

/**
 * Collects values in attribute order (add/addAll); buildFeature
 * converts them to the attribute bindings where it can and starts a fresh feature.
 */
class SimpleFeatureBuilder(featureType: SimpleFeatureType) {
  private var values = new Array[AnyRef](featureType.getAttributeCount)
  private var next = 0

  def add(value: Any): Unit = {
    values(next) = value.asInstanceOf[AnyRef]
    next += 1
  }

  def addAll(values: java.util.List[_]): Unit = values.asScala.foreach(add)

  def reset(): Unit = {
    values = new Array[AnyRef](featureType.getAttributeCount)
    next = 0
  }

  /** A null id is replaced by a generated one. */
  def buildFeature(id: String): SimpleFeature = {
    val converted = values.indices.map(i => SimpleFeatureBuilder.convert(values(i), featureType.getDescriptor(i).getType.getBinding)).toArray
    reset()
    new SimpleFeatureImpl(converted, featureType, if (id == null) "fid-" + UUID.randomUUID() else id)
  }
}

object SimpleFeatureBuilder {
  /**
   * Converts only between numbers, from numeric text to a number, and from anything to String;
   * other mismatches, and blank or unparsable numeric text, pass through unconverted. GeoTools
   * converts through its Converters registry, which also covers kinds such as dates and geometries
   * from text.
   */
  private[geotools] def convert(value: AnyRef, binding: Class[_]): AnyRef = {
    val target = ClassUtils.primitiveToWrapper(binding)
    if (value == null || target == null || target.isInstance(value)) value
    else (value, target) match {
      case (n: Number, c) if c == classOf[java.lang.Integer] => Int.box(n.intValue())
      case (n: Number, c) if c == classOf[java.lang.Long] => Long.box(n.longValue())
      case (n: Number, c) if c == classOf[java.lang.Double] => Double.box(n.doubleValue())
      case (n: Number, c) if c == classOf[java.lang.Float] => Float.box(n.floatValue())
      case (n: Number, c) if c == classOf[java.lang.Short] => Short.box(n.shortValue())
      case (n: Number, c) if c == classOf[java.lang.Byte] => Byte.box(n.byteValue())
      case (n: Number, c) if c == classOf[java.math.BigDecimal] => new java.math.BigDecimal(n.toString)
      case (n: Number, c) if c == classOf[java.math.BigInteger] => java.math.BigInteger.valueOf(n.longValue())
      case (s: String, c) if classOf[Number].isAssignableFrom(c) && s.trim.nonEmpty =>
        scala.util.Try(convert(new java.math.BigDecimal(s.trim), c)).getOrElse(value)
      case (v, c) if c == classOf[String] => v.toString
      case _ => value
    }
  }
}
