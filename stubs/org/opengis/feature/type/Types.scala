/*
 * Stand-in for GeoAPI's feature type interfaces (org.opengis.feature.type, as shipped with
 * GeoTools): names, attribute and geometry types, and their descriptors. Only the members this
 * project calls.
 */
package org.opengis.feature.`type`

import org.opengis.referencing.crs.CoordinateReferenceSystem

trait Name {
  def getNamespaceURI: String

  def getLocalPart: String

  def getURI: String
}

trait PropertyType {
  def getName: Name

  def getBinding: Class[_]

  def getUserData: java.util.Map[AnyRef, AnyRef]
}

trait AttributeType extends PropertyType

trait GeometryType extends AttributeType {
  def getCoordinateReferenceSystem: CoordinateReferenceSystem
}

trait PropertyDescriptor {
  def getName: Name

  def getType: PropertyType

  def getMinOccurs: Int

  def getMaxOccurs: Int

  def isNillable: Boolean

  def getUserData: java.util.Map[AnyRef, AnyRef]
}

trait AttributeDescriptor extends PropertyDescriptor {
  override def getType: AttributeType

  def getLocalName: String

  def getDefaultValue: AnyRef
}

trait GeometryDescriptor extends AttributeDescriptor {
  override def getType: GeometryType

  def getCoordinateReferenceSystem: CoordinateReferenceSystem
}
