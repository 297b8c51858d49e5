/*
 * Stand-in for GeoTools' NameImpl, AttributeTypeBuilder and FeatureTypes (org.geotools.feature):
 * qualified names, a builder of attribute/geometry types and descriptors, and the field length
 * lookup. Only the members this project calls.
 */
package org.geotools.feature

import java.util.Objects

import org.geotools.feature.`type`.{AttributeDescriptorImpl, AttributeTypeImpl, GeometryDescriptorImpl, GeometryTypeImpl}
import org.opengis.feature.`type`.{AttributeDescriptor, GeometryDescriptor, GeometryType, Name, PropertyDescriptor, PropertyType}
import org.opengis.referencing.crs.CoordinateReferenceSystem

class NameImpl(namespace: String, local: String) extends Name with Serializable {
  def this(local: String) = this(null, local)

  override def getNamespaceURI: String = namespace

  override def getLocalPart: String = local

  override def getURI: String = if (namespace == null) local else namespace + ":" + local

  override def equals(other: Any): Boolean = other match {
    case n: Name => Objects.equals(namespace, n.getNamespaceURI) && Objects.equals(local, n.getLocalPart)
    case _ => false
  }

  override def hashCode(): Int = Objects.hash(namespace, local)

  override def toString: String = getURI
}

/**
 * Type state (name, binding, length, CRS) goes into buildType/buildGeometryType; descriptor state
 * (occurrences, nillable, default, user data) into buildDescriptor, which then clears the builder.
 */
class AttributeTypeBuilder {
  private var name: String = _
  private var binding: Class[_] = _
  private var length: Int = -1
  private var crs: CoordinateReferenceSystem = _
  private var minOccurs: Int = 1
  private var maxOccurs: Int = 1
  private var nillable: Boolean = true
  private var defaultValue: AnyRef = _
  private val userData = new java.util.LinkedHashMap[AnyRef, AnyRef]()

  def setName(name: String): Unit = this.name = name

  def setBinding(binding: Class[_]): Unit = this.binding = binding

  def setLength(length: Int): Unit = this.length = length

  def setCRS(crs: CoordinateReferenceSystem): Unit = this.crs = crs

  def setMinOccurs(minOccurs: Int): Unit = this.minOccurs = minOccurs

  def setMaxOccurs(maxOccurs: Int): Unit = this.maxOccurs = maxOccurs

  def setNillable(nillable: Boolean): Unit = this.nillable = nillable

  def setDefaultValue(defaultValue: Any): Unit = this.defaultValue = defaultValue.asInstanceOf[AnyRef]

  def addUserData(key: Any, value: Any): AttributeTypeBuilder = {
    userData.put(key.asInstanceOf[AnyRef], value.asInstanceOf[AnyRef])
    this
  }

  private def typeName: Name = new NameImpl(if (name != null) name else binding.getSimpleName)

  def buildType(): PropertyType = new AttributeTypeImpl(typeName, binding, length)

  def buildGeometryType(): GeometryType = new GeometryTypeImpl(typeName, binding, crs)

  def buildDescriptor(name: String, attributeType: PropertyType): AttributeDescriptor = attributeType match {
    case g: GeometryType => buildDescriptor(name, g)
    case _ => finish(new AttributeDescriptorImpl(attributeType, new NameImpl(name), minOccurs, maxOccurs, nillable, defaultValue))
  }

  def buildDescriptor(name: String, geometryType: GeometryType): GeometryDescriptor =
    finish(new GeometryDescriptorImpl(geometryType, new NameImpl(name), minOccurs, maxOccurs, nillable, defaultValue))

  private def finish[D <: PropertyDescriptor](descriptor: D): D = {
    descriptor.getUserData.putAll(userData)
    name = null; binding = null; length = -1; crs = null
    minOccurs = 1; maxOccurs = 1; nillable = true; defaultValue = null
    userData.clear()
    descriptor
  }
}

object FeatureTypes {
  /** The field length restriction of the descriptor's type, -1 when it has none. */
  def getFieldLength(descriptor: PropertyDescriptor): Int = descriptor.getType match {
    // Reads the plain length field of the stub's attribute type, while GeoTools looks for a length
    // restriction among the type's restrictions. Geometry types, built with length -1, and any
    // other type give -1.
    case t: AttributeTypeImpl => t.length
    case _ => -1
  }
}
