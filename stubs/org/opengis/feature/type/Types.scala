/*
 * Stand-in for GeoAPI's feature type interfaces (org.opengis.feature.type, as shipped with
 * GeoTools): names, attribute and geometry types, and their descriptors. Only the members this
 * project calls. AttributeType is left out: geoapi-3.0.2 (under Apache SIS) ships an empty
 * interface of that name, so attribute types are PropertyTypes here.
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
}

trait GeometryType extends PropertyType {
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
  def getLocalName: String

  def getDefaultValue: AnyRef
}

trait GeometryDescriptor extends AttributeDescriptor {
  override def getType: GeometryType

  def getCoordinateReferenceSystem: CoordinateReferenceSystem
}
