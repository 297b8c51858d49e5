/*
 * Stand-in for GeoAPI's SimpleFeatureType and SimpleFeature (org.opengis.feature.simple, as
 * shipped with GeoTools): a flat list of attributes with one default geometry. Only the members
 * this project calls.
 */
package org.opengis.feature.simple

import org.opengis.feature.Property
import org.opengis.feature.`type`.{AttributeDescriptor, GeometryDescriptor, Name, PropertyType}
import org.opengis.referencing.crs.CoordinateReferenceSystem

trait SimpleFeatureType {
  def getName: Name

  def getTypeName: String

  def isAbstract: Boolean

  def getAttributeDescriptors: java.util.List[AttributeDescriptor]

  def getDescriptor(name: String): AttributeDescriptor

  def getDescriptor(index: Int): AttributeDescriptor

  def getType(index: Int): PropertyType

  def getAttributeCount: Int

  def indexOf(name: String): Int

  def getGeometryDescriptor: GeometryDescriptor

  def getCoordinateReferenceSystem: CoordinateReferenceSystem

  def getUserData: java.util.Map[AnyRef, AnyRef]
}

trait SimpleFeature {
  def getID: String

  def getFeatureType: SimpleFeatureType

  def getAttributes: java.util.List[AnyRef]

  def getAttribute(name: String): AnyRef

  def getAttribute(index: Int): AnyRef

  def setAttribute(name: String, value: Any): Unit

  def getDefaultGeometry: AnyRef

  def getProperty(name: String): Property

  def getProperties: java.util.Collection[Property]

  def getUserData: java.util.Map[AnyRef, AnyRef]
}
