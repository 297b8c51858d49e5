// Stands in for GeoTools' org.geotools.data.oracle.OracleDialect: the writer only asks whether the
// store's dialect is an Oracle one; no Oracle store is served here, so no store ever has it.
package org.geotools.data.oracle

import org.geotools.jdbc.SQLDialect

abstract class OracleDialect extends SQLDialect
