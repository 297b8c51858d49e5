// Stands in for GeoTools' PostGIS store (org.geotools.data.postgis PostgisNGDataStoreFactory and
// PostGISDialect): PostgreSQL JDBC driver, catalog from information_schema / geometry_columns,
// geometries read as WKB through ST_AsBinary and written as EWKB through ST_GeomFromEWKB.
// kingbase8 and highgo take this path.
package org.geotools.data.postgis

import java.nio.ByteBuffer
import java.sql.{Connection, ResultSet}

import org.geotools.jdbc.{ColumnInfo, JDBCDataStoreFactory, SQLDialect}
import org.locationtech.jts.geom.{Envelope, Geometry}
import org.locationtech.jts.io.{WKBReader, WKBWriter}

class PostgisNGDataStoreFactory extends JDBCDataStoreFactory {
  import JDBCDataStoreFactory._

  override def getDatabaseID: String = "postgis"

  /**
   * Besides postgis, this stub also takes the kingbase8 and highgo types, while GeoTools' PostGIS
   * factory takes only postgis.
   */
  override protected def dbTypes: Seq[String] = Seq("postgis", "kingbase8", "highgo")

  override protected def getDriverClassName: String = "org.postgresql.Driver"

  override protected def createSQLDialect: SQLDialect = new PostGISDialect

  override protected def getJDBCUrlBase(params: java.util.Map[String, _]): String = {
    val port = Option(params.get(PORT)).map(":" + _).getOrElse("")
    s"jdbc:postgresql://${params.get(HOST)}$port/${Option(params.get(DATABASE)).getOrElse("")}"
  }
}

class PostGISDialect extends SQLDialect {

  override def defaultSchema: String = "public"

  override def listTables(cx: Connection, schema: String): Seq[String] =
    query(cx, "SELECT table_name FROM information_schema.tables WHERE table_schema = ?", schema)(_.getString(1))

  override def columns(cx: Connection, schema: String, table: String): Seq[ColumnInfo] = {
    val geometries = query(cx, "SELECT f_geometry_column, coord_dimension, srid, type FROM geometry_columns " +
      "WHERE f_table_schema = ? AND f_table_name = ?", schema, table)(rs =>
      rs.getString(1) -> (rs.getInt(2), rs.getInt(3), rs.getString(4))).toMap
    query(cx, "SELECT column_name, udt_name, character_maximum_length, is_nullable, column_default, is_identity " +
      "FROM information_schema.columns WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position",
      schema, table) { rs =>
      val name = rs.getString(1)
      val auto = Option(rs.getString(5)).exists(_.startsWith("nextval(")) || "YES".equals(rs.getString(6))
      val nullable = "YES".equals(rs.getString(4))
      geometries.get(name) match {
        case Some((dim, srid, gType)) =>
          ColumnInfo(name, geometryBinding(gType), -1, nullable, auto, srid, if (dim > 0) dim else 2)
        case None =>
          ColumnInfo(name, binding(rs.getString(2)), Option(rs.getObject(3)).map(_.toString.toInt).getOrElse(-1),
            nullable, auto)
      }
    }
  }

  private def binding(udt: String): Class[_] = udt match {
    case "int2" => classOf[java.lang.Short]
    case "int4" => classOf[java.lang.Integer]
    case "int8" => classOf[java.lang.Long]
    case "float4" => classOf[java.lang.Float]
    case "float8" => classOf[java.lang.Double]
    case "numeric" => classOf[java.math.BigDecimal]
    case "bool" => classOf[java.lang.Boolean]
    case "date" => classOf[java.sql.Date]
    case "timestamp" | "timestamptz" => classOf[java.sql.Timestamp]
    case "time" => classOf[java.sql.Time]
    case "bytea" => classOf[Array[Byte]]
    case "geometry" => classOf[Geometry]
    // Any other type, uuid among them, is bound to String in this stub, while GeoTools' PostGIS
    // dialect maps uuid to java.util.UUID.
    case _ => classOf[String]
  }

  override def primaryKey(cx: Connection, schema: String, table: String): Seq[String] =
    query(cx, "SELECT a.attname FROM pg_index i JOIN pg_class c ON c.oid = i.indrelid " +
      "JOIN pg_namespace n ON n.oid = c.relnamespace " +
      "JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum = ANY(i.indkey) " +
      "WHERE i.indisprimary AND n.nspname = ? AND c.relname = ? ORDER BY a.attnum", schema, table)(_.getString(1))

  override def selectGeometry(column: String): String = s"ST_AsBinary(${quote(column)})"

  override def decodeGeometry(rs: ResultSet, index: Int, srid: Int): Geometry = {
    val bytes = rs.getBytes(index)
    if (bytes == null) null
    else {
      val g = new WKBReader().read(bytes)
      g.setSRID(srid)
      g
    }
  }

  override def insertGeometry: String = "ST_GeomFromEWKB(?)"

  /** EWKB: the WKB with the srid flag set in its type and the srid after it */
  override def encodeGeometry(g: Geometry, srid: Int): Array[Byte] = {
    // The writer is fixed at two dimensions, so any Z value is dropped in this stub, while
    // GeoTools' PostGIS dialect can write 3D geometries.
    val wkb = new WKBWriter(2).write(g)
    val header = ByteBuffer.wrap(wkb, 1, 4)
    ByteBuffer.allocate(wkb.length + 4).put(wkb(0)).putInt(header.getInt | 0x20000000).putInt(srid)
      .put(wkb, 5, wkb.length - 5).array()
  }

  override def bboxFilter(column: String, env: Envelope, srid: Int): Option[(String, Seq[AnyRef])] =
    Some((s"${quote(column)} && ST_MakeEnvelope(?, ?, ?, ?, ?)",
      Seq(env.getMinX, env.getMinY, env.getMaxX, env.getMaxY).map(Double.box) :+ Int.box(srid)))

  override def bounds(cx: Connection, from: String, column: String, where: String,
                      params: Seq[AnyRef]): Option[Envelope] =
    query(cx, s"SELECT ST_XMin(e), ST_YMin(e), ST_XMax(e), ST_YMax(e) FROM " +
      s"(SELECT ST_Extent(${quote(column)}) AS e FROM $from$where) t", params: _*) { rs =>
      if (rs.getObject(1) == null) new Envelope() else new Envelope(rs.getDouble(1), rs.getDouble(3), rs.getDouble(2), rs.getDouble(4))
    }.headOption

  override def sqlType(binding: Class[_], length: Int): String = binding match {
    case b if b == classOf[String] => if (length > 0) s"VARCHAR($length)" else "VARCHAR"
    case b if b == classOf[java.lang.Integer] => "INTEGER"
    case b if b == classOf[java.lang.Long] => "BIGINT"
    case b if b == classOf[java.lang.Short] || b == classOf[java.lang.Byte] => "SMALLINT"
    case b if b == classOf[java.lang.Double] => "DOUBLE PRECISION"
    case b if b == classOf[java.lang.Float] => "REAL"
    case b if classOf[java.math.BigDecimal].isAssignableFrom(b) || b == classOf[java.math.BigInteger] => "NUMERIC"
    case b if b == classOf[java.lang.Boolean] => "BOOLEAN"
    case b if b == classOf[java.sql.Date] => "DATE"
    case b if b == classOf[java.sql.Time] => "TIME"
    case b if classOf[java.util.Date].isAssignableFrom(b) => "TIMESTAMP"
    case b if b == classOf[Array[Byte]] => "BYTEA"
    case _ => "VARCHAR"
  }

  override def geometrySqlType(binding: Class[_], srid: Int): String =
    s"geometry(${geometryTypeName(binding)}, ${Math.max(srid, 0)})"

  override def autoKeyColumn(name: String): String = s"${quote(name)} SERIAL PRIMARY KEY"

  override def afterCreateTable(cx: Connection, schema: String, table: String, columns: Seq[ColumnInfo],
                                crsWkt: Int => String, spatialIndex: Boolean): Unit = {
    if (spatialIndex) {
      val st = cx.createStatement()
      try columns.filter(c => classOf[Geometry].isAssignableFrom(c.binding)).foreach(c =>
        st.execute(s"CREATE INDEX ${quote("spatial_" + table + "_" + c.name)} ON ${tableRef(schema, table)} " +
          s"USING GIST (${quote(c.name)})"))
      finally st.close()
    }
  }
}
