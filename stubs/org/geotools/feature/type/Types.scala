/*
 * Stand-in for GeoTools' feature type implementations (org.geotools.feature.type): attribute and
 * geometry types and descriptors as AttributeTypeBuilder builds them. Equality leaves user data
 * out, so two schemas built alike compare equal. Only the members this project calls.
 */
package org.geotools.feature.`type`

import java.util.Objects

import org.geotools.feature.NameImpl
import org.opengis.feature.`type`._
import org.opengis.referencing.crs.CoordinateReferenceSystem

/** length is the field length restriction, -1 when there is none. */
class AttributeTypeImpl(name: Name, binding: Class[_], val length: Int) extends PropertyType {
  /**
   * Unlike GeoTools' AttributeTypeImpl, this type has no restrictions, super type, description or
   * abstract flag, and the field length is a plain value rather than a length restriction.
   */
  override def getName: Name = name

  override def getBinding: Class[_] = binding

  override def equals(other: Any): Boolean = other match {
    case t: AttributeTypeImpl => t.getClass == getClass && name == t.getName && binding == t.getBinding && length == t.length
    case _ => false
  }

  override def hashCode(): Int = Objects.hash(name, binding, Int.box(length))

  override def toString: String = s"${getClass.getSimpleName} $name<${binding.getSimpleName}>"
}

class GeometryTypeImpl(name: Name, binding: Class[_], crs: CoordinateReferenceSystem)
  extends AttributeTypeImpl(name, binding, -1) with GeometryType {

  override def getCoordinateReferenceSystem: CoordinateReferenceSystem = crs

  override def equals(other: Any): Boolean = other match {
    case t: GeometryTypeImpl => super.equals(t) && Objects.equals(crs, t.getCoordinateReferenceSystem)
    case _ => false
  }
}

class AttributeDescriptorImpl(attributeType: PropertyType,
                              name: Name,
                              minOccurs: Int,
                              maxOccurs: Int,
                              nillable: Boolean,
                              defaultValue: AnyRef) extends AttributeDescriptor {
  private val userData = new java.util.HashMap[AnyRef, AnyRef]()

  override def getType: PropertyType = attributeType

  override def getName: Name = name

  override def getLocalName: String = name.getLocalPart

  override def getMinOccurs: Int = minOccurs

  override def getMaxOccurs: Int = maxOccurs

  override def isNillable: Boolean = nillable

  override def getDefaultValue: AnyRef = defaultValue

  override def getUserData: java.util.Map[AnyRef, AnyRef] = userData

  override def equals(other: Any): Boolean = other match {
    case d: AttributeDescriptorImpl => d.getClass == getClass && name == d.getName && attributeType == d.getType &&
      minOccurs == d.getMinOccurs && maxOccurs == d.getMaxOccurs && nillable == d.isNillable &&
      Objects.equals(defaultValue, d.getDefaultValue)
    case _ => false
  }

  override def hashCode(): Int = Objects.hash(name, attributeType)

  override def toString: String = s"${getClass.getSimpleName} ${getLocalName} $attributeType"
}

class GeometryDescriptorImpl(geometryType: GeometryType,
                             name: Name,
                             minOccurs: Int,
                             maxOccurs: Int,
                             nillable: Boolean,
                             defaultValue: AnyRef)
  extends AttributeDescriptorImpl(geometryType, name, minOccurs, maxOccurs, nillable, defaultValue) with GeometryDescriptor {

  override def getType: GeometryType = geometryType

  override def getCoordinateReferenceSystem: CoordinateReferenceSystem = geometryType.getCoordinateReferenceSystem
}
