// Stands in for GeoTools' GeoPackage store (org.geotools.geopkg GeoPkgDataStoreFactory and
// GeoPkgDialect): an SQLite file through sqlite-jdbc, with the gpkg_spatial_ref_sys, gpkg_contents
// and gpkg_geometry_columns tables and geometries as GeoPackage blobs (GP header + WKB).
// No spatial index (RTree extension) is written; envelopes are computed from the rows.
package org.geotools.geopkg

import java.nio.{ByteBuffer, ByteOrder}
import java.sql.{Connection, ResultSet}

import org.geotools.jdbc.{ColumnInfo, JDBCDataStoreFactory, SQLDialect}
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.io.{ByteOrderValues, WKBReader, WKBWriter}

class GeoPkgDataStoreFactory extends JDBCDataStoreFactory {
  import JDBCDataStoreFactory._

  override def getDatabaseID: String = "geopkg"

  override protected def getDriverClassName: String = "org.sqlite.JDBC"

  override protected def createSQLDialect: SQLDialect = new GeoPkgDialect

  override protected def getJDBCUrlBase(params: java.util.Map[String, _]): String =
    "jdbc:sqlite:" + params.get(DATABASE)

  override protected def getDriverProperties(params: java.util.Map[String, _]): Map[String, String] =
    Map("busy_timeout" -> "60000")
}

class GeoPkgDialect extends SQLDialect {

  override def tableRef(schema: String, table: String): String = quote(table)

  override def listTables(cx: Connection, schema: String): Seq[String] =
    query(cx, "SELECT name FROM sqlite_master WHERE type IN ('table', 'view') AND name NOT LIKE 'gpkg%' " +
      "AND name NOT LIKE 'sqlite%' AND name NOT LIKE 'rtree%'")(_.getString(1))

  override def columns(cx: Connection, schema: String, table: String): Seq[ColumnInfo] = {
    val geometries = if (listAll(cx).contains("gpkg_geometry_columns"))
      query(cx, "SELECT column_name, geometry_type_name, srs_id, z FROM gpkg_geometry_columns " +
        "WHERE table_name = ?", table)(rs => rs.getString(1).toLowerCase -> (rs.getString(2), rs.getInt(3), rs.getInt(4))).toMap
    else Map[String, (String, Int, Int)]()
    query(cx, s"PRAGMA table_info(${quote(table)})") { rs =>
      val name = rs.getString(2)
      val declared = Option(rs.getString(3)).getOrElse("").toUpperCase
      val key = rs.getInt(6) > 0
      val nullable = rs.getInt(4) == 0 && !key
      geometries.get(name.toLowerCase) match {
        case Some((gType, srid, z)) => ColumnInfo(name, geometryBinding(gType), -1, nullable, false, srid, if (z > 0) 3 else 2)
        case None =>
          val length = "\\((\\d+)\\)".r.findFirstMatchIn(declared).map(_.group(1).toInt).getOrElse(-1)
          ColumnInfo(name, binding(declared.replaceAll("\\(.*", "").trim), length, nullable,
            key && declared.startsWith("INTEGER"))
      }
    }
  }

  private def listAll(cx: Connection): Seq[String] =
    query(cx, "SELECT name FROM sqlite_master WHERE type = 'table'")(_.getString(1))

  private def binding(declared: String): Class[_] = declared match {
    case "INTEGER" | "INT" | "BIGINT" => classOf[java.lang.Long]
    case "MEDIUMINT" => classOf[java.lang.Integer]
    case "SMALLINT" | "TINYINT" => classOf[java.lang.Short]
    case "DOUBLE" | "REAL" | "FLOAT" => classOf[java.lang.Double]
    case "BOOLEAN" => classOf[java.lang.Boolean]
    case "DATE" => classOf[java.sql.Date]
    case "DATETIME" => classOf[java.sql.Timestamp]
    case "BLOB" => classOf[Array[Byte]]
    case _ => classOf[String]
  }

  override def primaryKey(cx: Connection, schema: String, table: String): Seq[String] =
    query(cx, s"PRAGMA table_info(${quote(table)})")(rs => (rs.getInt(6), rs.getString(2)))
      .filter(_._1 > 0).sortBy(_._1).map(_._2)

  override def selectGeometry(column: String): String = quote(column)

  override def decodeGeometry(rs: ResultSet, index: Int, srid: Int): Geometry = {
    val blob = rs.getBytes(index)
    if (blob == null) null else GeoPkgDialect.fromBlob(blob)
  }

  override def insertGeometry: String = "?"

  override def encodeGeometry(g: Geometry, srid: Int): Array[Byte] = GeoPkgDialect.toBlob(g, srid)

  override def setValue(ps: java.sql.PreparedStatement, index: Int, value: AnyRef, binding: Class[_]): Unit =
    SQLDialect.convert(value, binding) match {
      case null => ps.setNull(index, java.sql.Types.NULL)
      case d: java.sql.Date => ps.setString(index, d.toString)
      case d: java.util.Date => ps.setString(index, d.toInstant.toString)
      case b: java.lang.Boolean => ps.setInt(index, if (b) 1 else 0)
      case v => ps.setObject(index, v)
    }

  override def sqlType(binding: Class[_], length: Int): String = binding match {
    case b if b == classOf[String] => if (length > 0) s"TEXT($length)" else "TEXT"
    case b if b == classOf[java.lang.Integer] => "MEDIUMINT"
    case b if b == classOf[java.lang.Short] || b == classOf[java.lang.Byte] => "SMALLINT"
    case b if b == classOf[java.lang.Long] => "INTEGER"
    case b if b == classOf[java.lang.Double] || b == classOf[java.lang.Float] => "DOUBLE"
    case b if classOf[Number].isAssignableFrom(b) => "DOUBLE"
    case b if b == classOf[java.lang.Boolean] => "BOOLEAN"
    case b if b == classOf[java.sql.Date] => "DATE"
    case b if classOf[java.util.Date].isAssignableFrom(b) => "DATETIME"
    case b if b == classOf[Array[Byte]] => "BLOB"
    case _ => "TEXT"
  }

  override def geometrySqlType(binding: Class[_], srid: Int): String = geometryTypeName(binding)

  override def autoKeyColumn(name: String): String = s"${quote(name)} INTEGER PRIMARY KEY AUTOINCREMENT"

  override def inlineKey(binding: Class[_]): Boolean = binding == classOf[java.lang.Integer] || binding == classOf[java.lang.Long]

  /**
   * The spatialIndex argument is ignored in this stub: no RTree table or triggers are created
   * whatever its value, whereas GeoTools' GeoPackage dialect can add a spatial index to a new
   * feature table.
   */
  override def afterCreateTable(cx: Connection, schema: String, table: String, columns: Seq[ColumnInfo],
                                crsWkt: Int => String, spatialIndex: Boolean): Unit = {
    GeoPkgDialect.init(cx)
    val geometries = columns.filter(c => classOf[Geometry].isAssignableFrom(c.binding))
    geometries.map(_.srid).distinct.foreach(srid => {
      if (query(cx, "SELECT 1 FROM gpkg_spatial_ref_sys WHERE srs_id = ?", srid)(_.getInt(1)).isEmpty)
        update(cx, "INSERT INTO gpkg_spatial_ref_sys (srs_name, srs_id, organization, organization_coordsys_id, " +
          "definition) VALUES (?, ?, 'EPSG', ?, ?)", "EPSG:" + srid, srid, srid, crsWkt(srid))
    })
    update(cx, "INSERT INTO gpkg_contents (table_name, data_type, identifier, last_change, srs_id) " +
      "VALUES (?, ?, ?, strftime('%Y-%m-%dT%H:%M:%fZ','now'), ?)", table,
      if (geometries.isEmpty) "attributes" else "features", table, geometries.headOption.map(c => Int.box(c.srid)).orNull)
    geometries.foreach(c => update(cx, "INSERT INTO gpkg_geometry_columns (table_name, column_name, " +
      "geometry_type_name, srs_id, z, m) VALUES (?, ?, ?, ?, 0, 0)", table, c.name, geometryTypeName(c.binding), c.srid))
  }

  override def beforeDropTable(cx: Connection, schema: String, table: String): Unit = {
    if (listAll(cx).contains("gpkg_contents")) {
      update(cx, "DELETE FROM gpkg_geometry_columns WHERE table_name = ?", table)
      update(cx, "DELETE FROM gpkg_contents WHERE table_name = ?", table)
    }
  }
}

object GeoPkgDialect {

  /** creates the metadata tables of an empty GeoPackage */
  def init(cx: Connection): Unit = {
    val st = cx.createStatement()
    try {
      st.execute("PRAGMA application_id = 1196444487")
      st.execute("PRAGMA user_version = 10200")
      st.execute("CREATE TABLE IF NOT EXISTS gpkg_spatial_ref_sys (srs_name TEXT NOT NULL, " +
        "srs_id INTEGER NOT NULL PRIMARY KEY, organization TEXT NOT NULL, organization_coordsys_id INTEGER NOT NULL, " +
        "definition TEXT NOT NULL, description TEXT)")
      st.execute("INSERT OR IGNORE INTO gpkg_spatial_ref_sys VALUES " +
        "('Undefined cartesian SRS', -1, 'NONE', -1, 'undefined', 'undefined cartesian coordinate reference system')," +
        "('Undefined geographic SRS', 0, 'NONE', 0, 'undefined', 'undefined geographic coordinate reference system')")
      st.execute("CREATE TABLE IF NOT EXISTS gpkg_contents (table_name TEXT NOT NULL PRIMARY KEY, " +
        "data_type TEXT NOT NULL, identifier TEXT UNIQUE, description TEXT DEFAULT '', " +
        "last_change DATETIME NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ','now')), min_x DOUBLE, min_y DOUBLE, " +
        "max_x DOUBLE, max_y DOUBLE, srs_id INTEGER REFERENCES gpkg_spatial_ref_sys(srs_id))")
      st.execute("CREATE TABLE IF NOT EXISTS gpkg_geometry_columns (table_name TEXT NOT NULL, " +
        "column_name TEXT NOT NULL, geometry_type_name TEXT NOT NULL, srs_id INTEGER NOT NULL, z TINYINT NOT NULL, " +
        "m TINYINT NOT NULL, CONSTRAINT pk_geom_cols PRIMARY KEY (table_name, column_name))")
    } finally st.close()
  }

  /** GeoPackage geometry blob: "GP", version 0, flags, srs id, xy envelope, then WKB */
  def toBlob(g: Geometry, srid: Int): Array[Byte] = {
    val wkb = new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN).write(g)
    val empty = g.isEmpty
    val buffer = ByteBuffer.allocate(8 + (if (empty) 0 else 32) + wkb.length).order(ByteOrder.LITTLE_ENDIAN)
    buffer.put('G'.toByte).put('P'.toByte).put(0.toByte)
    buffer.put((0x01 | (if (empty) 0x10 else 0x02)).toByte)
    buffer.putInt(srid)
    if (!empty) {
      val e = g.getEnvelopeInternal
      buffer.putDouble(e.getMinX).putDouble(e.getMaxX).putDouble(e.getMinY).putDouble(e.getMaxY)
    }
    buffer.put(wkb).array()
  }

  def fromBlob(blob: Array[Byte]): Geometry = {
    if (blob.length < 8 || blob(0) != 'G' || blob(1) != 'P')
      throw new java.io.IOException("不是GeoPackage几何数据")
    val flags = blob(3)
    val order = if ((flags & 0x01) == 1) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN
    val srid = ByteBuffer.wrap(blob, 4, 4).order(order).getInt
    val envelopeSize = (flags >> 1) & 0x07 match {
      case 0 => 0
      case 1 => 32
      case 2 | 3 => 48
      case 4 => 64
      case other => throw new java.io.IOException(s"GeoPackage几何数据的外包范围标志无效: $other")
    }
    val g = new WKBReader().read(java.util.Arrays.copyOfRange(blob, 8 + envelopeSize, blob.length))
    g.setSRID(srid)
    g
  }
}
