/*
 * Stand-in for GeoTools' NamedIdentifier (org.geotools.referencing): the identifiers (code space
 * and code, e.g. EPSG 4326) that the CRSs made by this package's CRS carry, over Apache SIS's own
 * NamedIdentifier. Only the members this project calls.
 */
package org.geotools.referencing

import org.opengis.referencing.ReferenceIdentifier

class NamedIdentifier(identifier: ReferenceIdentifier)
  extends org.apache.sis.referencing.NamedIdentifier(identifier)
