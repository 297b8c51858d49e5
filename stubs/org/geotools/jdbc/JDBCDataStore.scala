// Stands in for GeoTools' org.geotools.jdbc.JDBCDataStore: feature types read from the database
// catalog, filtered reads, bounds and value ranges in SQL, table creation and removal, and
// appending writers. The parts of a filter SQL cannot express are evaluated on the rows read.
package org.geotools.jdbc

import java.io.IOException
import java.sql.{Connection, PreparedStatement, ResultSet}
import java.util.concurrent.ConcurrentHashMap

import javax.sql.DataSource
import org.geotools.data.simple.{SimpleFeatureCollection, SimpleFeatureIterator, SimpleFeatureSource}
import org.geotools.data.{FeatureWriter, Transaction}
import org.geotools.feature.simple.{SimpleFeatureBuilder, SimpleFeatureTypeBuilder}
import org.geotools.feature.{AttributeTypeBuilder, FeatureTypes, NameImpl}
import org.geotools.referencing.CRS
import org.geotools.util.factory.Hints
import org.locationtech.jts.geom.{Envelope, Geometry}
import org.opengis.feature.`type`.{AttributeDescriptor, GeometryDescriptor}
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}
import org.opengis.filter.Filter

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.util.Try

class JDBCDataStore(val dialect: SQLDialect, private var dataSource: DataSource, databaseSchema: String,
                    exposePrimaryKeys: Boolean, fetchSize: Int, batchInsertSize: Int) {

  private val schema = if (databaseSchema != null) databaseSchema else dialect.defaultSchema
  private val openConnections = ConcurrentHashMap.newKeySet[Connection]()

  def getDataSource: DataSource = dataSource

  def setDataSource(dataSource: DataSource): Unit = this.dataSource = dataSource

  private def connect(): Connection = {
    if (dataSource == null) throw new IOException("数据源已释放")
    val cx = dataSource.getConnection
    openConnections.add(cx)
    cx
  }

  private def release(cx: Connection): Unit = if (openConnections.remove(cx)) cx.close()

  private def withConnection[T](f: Connection => T): T = {
    val cx = connect()
    try f(cx) finally release(cx)
  }

  private def bind(ps: PreparedStatement, params: Seq[AnyRef]): Unit =
    params.zipWithIndex.foreach { case (p, i) => dialect.setValue(ps, i + 1, p, if (p == null) null else p.getClass) }

  /** closes the connections still open and the data source */
  def dispose(): Unit = {
    openConnections.asScala.toList.foreach(cx => Try(release(cx)))
    dataSource match {
      case closeable: AutoCloseable => closeable.close()
      case _ =>
    }
    dataSource = null
  }

  def getTypeNames: Array[String] = withConnection(cx => dialect.listTables(cx, schema).toArray)

  private[jdbc] def columns(typeName: String): Seq[ColumnInfo] = {
    val columns = withConnection(cx => dialect.columns(cx, schema, typeName))
    if (columns.isEmpty) throw new IOException(s"Schema '$typeName' does not exist.")
    columns
  }

  private[jdbc] def getPrimaryKey(typeName: String): Seq[String] =
    withConnection(cx => dialect.primaryKey(cx, schema, typeName))

  /**
   * Each call reads the columns and key from the database catalog again, with no cache, unlike
   * GeoTools' content data stores, which keep a feature type per entry once it has been built.
   */
  def getSchema(typeName: String): SimpleFeatureType = {
    val key = getPrimaryKey(typeName)
    buildType(typeName, columns(typeName).filter(c => exposePrimaryKeys || !key.contains(c.name)))
  }

  private def buildType(typeName: String, columns: Seq[ColumnInfo]): SimpleFeatureType = {
    val descriptors = columns.map { c =>
      val builder = new AttributeTypeBuilder
      builder.setName(c.name)
      builder.setBinding(c.binding)
      builder.setNillable(c.nullable)
      if (classOf[Geometry].isAssignableFrom(c.binding)) {
        if (c.srid > 0) Try(CRS.decode("EPSG:" + c.srid, true)).foreach(crs => builder.setCRS(crs))
        builder.addUserData("nativeSRID", Int.box(c.srid))
        builder.addUserData(Hints.COORDINATE_DIMENSION, Int.box(c.dimension))
        builder.buildDescriptor(c.name, builder.buildGeometryType())
      } else {
        if (c.length > 0) builder.setLength(c.length)
        builder.buildDescriptor(c.name, builder.buildType())
      }
    }
    val builder = new SimpleFeatureTypeBuilder
    builder.setName(new NameImpl(null, typeName))
    builder.addAll(descriptors.asJava)
    columns.find(c => classOf[Geometry].isAssignableFrom(c.binding)).foreach(c => builder.setDefaultGeometry(c.name))
    builder.buildFeatureType()
  }

  private def srid(descriptor: AttributeDescriptor): Int = descriptor match {
    case g: GeometryDescriptor if g.getCoordinateReferenceSystem != null =>
      Try(CRS.lookupIdentifier(g.getCoordinateReferenceSystem, true).split(":").last.trim.toInt).getOrElse(0)
    case _ => 0
  }

  /**
   * Creates the table of a feature type. keyColumns are attributes made the primary key; without
   * them a key column named autoKey is numbered by the database.
   */
  private[jdbc] def createTable(sft: SimpleFeatureType, keyColumns: Seq[String], autoKey: String,
                                spatialIndex: Boolean): Unit = {
    val table = sft.getTypeName
    val columns = sft.getAttributeDescriptors.asScala.map(d =>
      ColumnInfo(d.getLocalName, d.getType.getBinding, FeatureTypes.getFieldLength(d), d.isNillable, false, srid(d)))
    val keys = if (keyColumns.isEmpty && columns.exists(_.name == autoKey)) Seq(autoKey) else keyColumns
    val inline = keys.size == 1 && dialect.inlineKey(columns.find(_.name == keys.head).get.binding)
    val definitions = ArrayBuffer[String]()
    if (keys.isEmpty) definitions += dialect.autoKeyColumn(autoKey)
    columns.foreach(c => definitions += dialect.quote(c.name) + " " + (
      if (classOf[Geometry].isAssignableFrom(c.binding)) dialect.geometrySqlType(c.binding, c.srid)
      else dialect.sqlType(c.binding, c.length)) + (if (inline && keys.head == c.name) " PRIMARY KEY" else ""))
    if (keys.nonEmpty && !inline) definitions += s"PRIMARY KEY (${keys.map(dialect.quote).mkString(", ")})"
    withConnection { cx =>
      val st = cx.createStatement()
      try st.execute(s"CREATE TABLE ${dialect.tableRef(schema, table)} (${definitions.mkString(", ")})")
      finally st.close()
      dialect.afterCreateTable(cx, schema, table, columns, srid =>
        Try(CRS.decode("EPSG:" + srid, true).toWKT).getOrElse("undefined"), spatialIndex)
    }
  }

  def removeSchema(typeName: String): Unit = withConnection { cx =>
    dialect.beforeDropTable(cx, schema, typeName)
    val st = cx.createStatement()
    try st.execute(s"DROP TABLE ${dialect.tableRef(schema, typeName)}") finally st.close()
  }

  def getFeatureSource(typeName: String): SimpleFeatureSource = {
    val sft = getSchema(typeName)
    new SimpleFeatureSource {
      override def getSchema: SimpleFeatureType = sft

      override def getFeatures(filter: Filter): SimpleFeatureCollection = new SimpleFeatureCollection {
        override def features(): SimpleFeatureIterator = reader(sft, filter)
      }
    }
  }

  /** select list of a type's attributes followed by the key columns not among them */
  private def selectList(sft: SimpleFeatureType, columns: Seq[ColumnInfo], key: Seq[String]): (Seq[ColumnInfo], Seq[String], String) = {
    val attributes = sft.getAttributeDescriptors.asScala.map(d => columns.find(_.name == d.getLocalName).get)
    val extraKeys = key.filterNot(k => attributes.exists(_.name == k))
    val sql = (attributes.map(c => if (classOf[Geometry].isAssignableFrom(c.binding)) dialect.selectGeometry(c.name)
    else dialect.quote(c.name)) ++ extraKeys.map(dialect.quote)).mkString(", ")
    (attributes, extraKeys, sql)
  }

  private def reader(sft: SimpleFeatureType, filter: Filter): SimpleFeatureIterator = {
    val typeName = sft.getTypeName
    val all = columns(typeName)
    val key = getPrimaryKey(typeName)
    val (attributes, extraKeys, select) = selectList(sft, all, key)
    val (where, params, rest) = new FilterToSQL(dialect, all).encode(filter)
    val cx = connect()
    try {
      cx.setAutoCommit(false)
      val ps = cx.prepareStatement(s"SELECT $select FROM ${dialect.tableRef(schema, typeName)}$where")
      ps.setFetchSize(fetchSize)
      bind(ps, params)
      val rs = ps.executeQuery()
      new SimpleFeatureIterator {
        private var row = 0L
        private var current: SimpleFeature = _
        private var closed = false

        private def read(): SimpleFeature = {
          val values = attributes.zipWithIndex.map { case (c, i) =>
            if (classOf[Geometry].isAssignableFrom(c.binding)) dialect.decodeGeometry(rs, i + 1, c.srid)
            else dialect.readValue(rs, i + 1, c.binding)
          }
          row += 1
          val fid = if (key.isEmpty) row.toString else key.map(k => {
            val index = attributes.indexWhere(_.name == k)
            if (index >= 0) values(index) else rs.getObject(attributes.size + extraKeys.indexOf(k) + 1)
          }).mkString(".")
          JDBCDataStore.feature(sft, values, typeName + "." + fid)
        }

        override def hasNext: Boolean = {
          while (current == null && !closed && rs.next()) {
            val f = read()
            if (rest.forall(_.evaluate(f))) current = f
          }
          current != null
        }

        override def next(): SimpleFeature = {
          if (!hasNext) throw new NoSuchElementException
          val f = current
          current = null
          f
        }

        override def close(): Unit = if (!closed) {
          closed = true
          Try(rs.close())
          Try(ps.close())
          Try(cx.rollback())
          Try(cx.setAutoCommit(true))
          release(cx)
        }
      }
    } catch {
      case e: Throwable =>
        Try(cx.setAutoCommit(true))
        release(cx)
        throw e
    }
  }

  private def scan(sft: SimpleFeatureType, filter: Filter)(f: SimpleFeature => Unit): Unit = {
    val it = reader(sft, filter)
    try while (it.hasNext) f(it.next()) finally it.close()
  }

  /** envelope of the default geometry of the rows a filter keeps */
  private[jdbc] def getBounds(sft: SimpleFeatureType, filter: Filter): Envelope = {
    val typeName = sft.getTypeName
    val all = columns(typeName)
    val geometry = sft.getGeometryDescriptor
    if (geometry == null) return new Envelope()
    val (where, params, rest) = new FilterToSQL(dialect, all).encode(filter)
    val inSQL = if (rest.isEmpty) withConnection(cx =>
      dialect.bounds(cx, dialect.tableRef(schema, typeName), geometry.getLocalName, where, params)) else None
    inSQL.getOrElse {
      val envelope = new Envelope()
      scan(sft, filter)(f => Option(f.getDefaultGeometry).foreach(g => envelope.expandToInclude(g.asInstanceOf[Geometry].getEnvelopeInternal)))
      envelope
    }
  }

  /** smallest and largest value of a column in the rows a filter keeps */
  private[jdbc] def getRange(sft: SimpleFeatureType, column: String, filter: Filter): (AnyRef, AnyRef) = {
    val typeName = sft.getTypeName
    val all = columns(typeName)
    val c = all.find(_.name == column).orElse(all.find(_.name.equalsIgnoreCase(column)))
      .getOrElse(throw new IOException(s"表${typeName}中没有字段:$column"))
    val (where, params, rest) = new FilterToSQL(dialect, all).encode(filter)
    if (rest.isEmpty) withConnection { cx =>
      val ps = cx.prepareStatement(s"SELECT MIN(${dialect.quote(c.name)}), MAX(${dialect.quote(c.name)}) " +
        s"FROM ${dialect.tableRef(schema, typeName)}$where")
      try {
        bind(ps, params)
        val rs = ps.executeQuery()
        rs.next()
        (dialect.readValue(rs, 1, c.binding), dialect.readValue(rs, 2, c.binding))
      } finally ps.close()
    } else {
      val withColumn = buildType(typeName, all)
      var min: AnyRef = null
      var max: AnyRef = null
      scan(withColumn, filter)(f => f.getAttribute(c.name) match {
        case null =>
        case v: Comparable[AnyRef]@unchecked =>
          if (min == null || v.compareTo(min) < 0) min = v
          if (max == null || v.compareTo(max) > 0) max = v
      })
      (min, max)
    }
  }

  /**
   * Writer adding rows at the end of a table; columns the database numbers itself are left to it.
   * Rows are sent in batches and committed as sent.
   */
  def getFeatureWriterAppend(typeName: String, transaction: Transaction): FeatureWriter[SimpleFeatureType, SimpleFeature] = {
    val all = columns(typeName)
    val sft = buildType(typeName, all)
    val inserted = all.filterNot(_.autoGenerated)
    val sql = s"INSERT INTO ${dialect.tableRef(schema, typeName)} (${inserted.map(c => dialect.quote(c.name)).mkString(", ")}) " +
      s"VALUES (${inserted.map(c => if (classOf[Geometry].isAssignableFrom(c.binding)) dialect.insertGeometry else "?").mkString(", ")})"
    val cx = connect()
    val ps = try cx.prepareStatement(sql) catch {
      case e: Throwable => release(cx); throw e
    }
    new FeatureWriter[SimpleFeatureType, SimpleFeature] {
      private var current: SimpleFeature = _
      private var pending = 0

      override def next(): SimpleFeature = {
        current = JDBCDataStore.feature(sft, Seq.fill(all.size)(null), null)
        current
      }

      override def write(): Unit = {
        inserted.zipWithIndex.foreach { case (c, i) =>
          val value = current.getAttribute(c.name)
          if (classOf[Geometry].isAssignableFrom(c.binding)) {
            if (value == null) ps.setNull(i + 1, java.sql.Types.BINARY)
            else ps.setBytes(i + 1, dialect.encodeGeometry(value.asInstanceOf[Geometry], c.srid))
          } else dialect.setValue(ps, i + 1, value, c.binding)
        }
        ps.addBatch()
        pending += 1
        if (pending >= batchInsertSize) flush()
      }

      private def flush(): Unit = if (pending > 0) {
        ps.executeBatch()
        pending = 0
      }

      override def close(): Unit = try flush() finally {
        Try(ps.close())
        release(cx)
      }
    }
  }
}

object JDBCDataStore {
  private[jdbc] def feature(sft: SimpleFeatureType, values: Seq[AnyRef], fid: String): SimpleFeature = {
    val builder = new SimpleFeatureBuilder(sft)
    builder.addAll(values.asJava)
    builder.buildFeature(fid)
  }
}
