/*
 * Smallest and largest value of one attribute, as measured by GeoToolsJdbcProxyUtils.
 */
package org.geotools.jdbc

class AttributeRange(attributeName: String, min: Any, max: Any) extends Serializable {
  def getAttributeName: String = attributeName

  def getMin: Any = min

  def getMax: Any = max
}
