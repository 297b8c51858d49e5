/*
 * Runs load, save and copy jobs against a PostGIS database and a GeoPackage file through
 * VectorStandaloneDataApi, then checks the results with direct SQL. createTables builds twelve
 * points in jdbc_pts before the tests run. load registers a table under a name with the vector
 * labels, and sql and rows each open a short-lived JDBC connection per call. Several tests compare
 * the user's session count before and after to show that the store gives back its pooled
 * connections.
 */
package com.garralin.atlas.data.vector.jdbc

import java.nio.file.Files
import java.sql.{Connection, DriverManager}

import com.garralin.atlas.common.error.{IoException, NotFoundException}
import com.garralin.atlas.data.common.data.{AtlasDataModelWDao, AtlasDataName}
import com.garralin.atlas.data.common.storage.{AtlasDataParams, AtlasStorageInfo}
import com.garralin.atlas.data.vector.standalone.common.api.VectorStandaloneDataApi
import com.garralin.atlas.dataset.common.manager.{AtlasDataTag, DataManager}
import com.garralin.atlas.dataset.vector.common.{AtlasVectorDataSet, AtlasVectorSchema}
import com.garralin.atlas.dataset.vector.standalone.VectorStandaloneDataSet
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}
import org.locationtech.jts.geom.Envelope
import org.opengis.feature.simple.SimpleFeature

/**
 * Jobs 1, 2, 3 and 5 on PostGIS (database from .ci/pg-setup, settings atlas.test.pg.* or PG*)
 * and GeoPackage, through VectorStandaloneDataApi; results are checked with SQL.
 */
class JdbcStoreTest {
  import JdbcStoreTest._

  @Test
  def loadTableWholeAndInKeyRanges(): Unit = {
    val before = sessions()
    val whole = load("pts_whole", url("jdbc_pts"))
    // With keys 1 to 12 and a range width of 5, the keys split into 1-5, 6-10 and 11-12, which
    // makes three partitions.
    val split = load("pts_split", url("jdbc_pts"), AtlasDataParams.ATLAS_PARTITION_PARAMS -> "5")
    assertEquals(1, whole.getPartitionNum)
    assertEquals(3, split.getPartitionNum)
    val expected = rows("SELECT gid, name, num, val, day::text FROM jdbc_pts ORDER BY gid")
    for (dataSet <- Seq(whole, split)) {
      // Rows are sorted by gid, so the order of the slices does not matter.
      val features = dataSet.data.flatMap(_.toSeq).sortBy(_.getAttribute("gid").toString.toInt)
      // Every value is compared as text cut to 10 characters, the length of the day::text form.
      assertEquals(expected, features.toSeq.map(f => Seq("gid", "name", "num", "val", "day")
        .map(a => String.valueOf(f.getAttribute(a)).take(10))))
      val envelope = new Envelope()
      features.foreach(f => envelope.expandToInclude(f.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry].getEnvelopeInternal))
      assertEquals(rows("SELECT ST_XMin(e), ST_YMin(e), ST_XMax(e), ST_YMax(e) FROM (SELECT ST_Extent(geom) e FROM jdbc_pts) t").head,
        Seq(envelope.getMinX, envelope.getMinY, envelope.getMaxX, envelope.getMaxY).map(_.toString))
    }
    // job 5: the registry answers the CRS and fields of the loaded table
    val tag = AtlasDataTag(AtlasDataName("jdbc", "pts_whole"), labels)
    assertTrue(DataManager.getCrsString(tag).contains("4490"))
    assertEquals(Set("gid", "name", "num", "val", "day", "geom"), DataManager.getFieldInfo(tag).map(_.fieldName).toSet)
    // the pooled connections are released once the slices are read
    assertConnectionsReleased(before)
    // a CQL filter holds in every slice
    val filtered = load("pts_filtered", url("jdbc_pts"), AtlasDataParams.ATLAS_PARTITION_PARAMS -> "5",
      AtlasVectorSchema.SCHEMA_FILTER_CQL -> "num > 30 AND BBOX(geom, 100, 30, 109.5, 40)")
    // The box admits x = 100 + i only up to i = 9, and num > 30 needs i ≥ 4, which leaves nums 40
    // to 90.
    assertEquals(Seq(40, 50, 60, 70, 80, 90), filtered.data.flatMap(_.map(_.getAttribute("num").toString.toInt)).sorted.toSeq)
    // slices of keys beyond the 32-bit range
    sql("DROP TABLE IF EXISTS jdbc_far", "CREATE TABLE jdbc_far (gid bigint PRIMARY KEY, geom geometry(Point, 4490))",
      "INSERT INTO jdbc_far VALUES (1, 'SRID=4490;POINT(1 1)'), (2000000001, 'SRID=4490;POINT(2 2)'), (4000000001, 'SRID=4490;POINT(3 3)')")
    // The keys reach 4000000001, above Int.MaxValue, and a range width of 1e9 spreads the three
    // rows over several slices; all three must still come back.
    val far = load("far", url("jdbc_far"), AtlasDataParams.ATLAS_PARTITION_PARAMS -> "1000000000")
    assertEquals(Seq(1L, 2000000001L, 4000000001L), far.data.flatMap(_.map(_.getAttribute("gid").toString.toLong)).sorted.toSeq)
  }

  @Test
  def saveAsNewTableAppendOverwriteAndKeys(): Unit = {
    val before = sessions()
    def saveTo(table: String, params: (String, String)*): Unit = {
      load("to_save", url("jdbc_pts"))
      VectorStandaloneDataApi.saveVectorData(AtlasDataName("jdbc", "to_save"), labels, "jdbc",
        Map(AtlasDataParams.DATA_URL -> url(table)) ++ params)
      DataManager.unregister(AtlasDataName("jdbc", "to_save"), labels)
    }
    sql("DROP TABLE IF EXISTS jdbc_saved, jdbc_saved_pk")
    saveTo("jdbc_saved")
    // The saved table gains a fid column with one distinct value per row.
    assertEquals(Seq(Seq("12", "12")), rows("SELECT count(*), count(DISTINCT fid) FROM jdbc_saved"))
    assertEquals(rows("SELECT name, num, val, day, ST_AsText(geom), ST_SRID(geom) FROM jdbc_pts ORDER BY gid"),
      rows("SELECT name, num, val, day, ST_AsText(geom), ST_SRID(geom) FROM jdbc_saved ORDER BY gid"))
    saveTo("jdbc_saved", AtlasStorageInfo.STORAGE_IS_APPEND -> "true")
    assertEquals(Seq(Seq("24")), rows("SELECT count(*) FROM jdbc_saved"))
    // Saving without append replaces the table, so it is back to 12 rows.
    saveTo("jdbc_saved")
    assertEquals(Seq(Seq("12")), rows("SELECT count(*) FROM jdbc_saved"))
    // named key: an existing column made the primary key
    saveTo("jdbc_saved_pk", AtlasStorageInfo.STORAGE_IS_AUTO_PK -> "false", AtlasStorageInfo.STORAGE_PK_NAME -> "num")
    // With the auto key off, the named column num becomes the primary key, which the pg_index
    // query reads back.
    assertEquals(Seq(Seq("num")), rows("SELECT a.attname FROM pg_index i JOIN pg_attribute a ON a.attrelid = i.indrelid " +
      "AND a.attnum = ANY(i.indkey) WHERE i.indisprimary AND i.indrelid = 'jdbc_saved_pk'::regclass"))
    // a row without geometry is saved too
    sql("DROP TABLE IF EXISTS jdbc_holes_saved")
    // The second feature has a null geometry; a GeoJSON load names its geometry column geometry,
    // which the count query below uses.
    VectorStandaloneDataApi.loadVectorData(AtlasDataName("jdbc", "holes"), labels, "geojson", Map(AtlasDataParams.DATA_URL ->
      ("clob:" + """{"type":"FeatureCollection","features":[{"type":"Feature","properties":{"n":1},"geometry":{"type":"Point","coordinates":[1,1]}},{"type":"Feature","properties":{"n":2},"geometry":null}]}""")))
    VectorStandaloneDataApi.saveVectorData(AtlasDataName("jdbc", "holes"), labels, "jdbc", Map(AtlasDataParams.DATA_URL -> url("jdbc_holes_saved")))
    // count(geometry) skips the null, giving 2 rows with 1 geometry.
    assertEquals(Seq(Seq("2", "1")), rows("SELECT count(*), count(geometry) FROM jdbc_holes_saved"))
    // appended by attribute: each table takes the columns of the target, the output schema
    sql("DROP TABLE IF EXISTS jdbc_kinds, jdbc_part_10, jdbc_part_20",
      "CREATE TABLE jdbc_kinds (gid serial PRIMARY KEY, name varchar(20), num integer, geom geometry(Point, 4490))")
    // num <= 20 leaves the rows with 10 and 20, so the rule jdbc_part_$ yields the tables
    // jdbc_part_10 and jdbc_part_20.
    load("to_part", url("jdbc_pts"), AtlasVectorSchema.SCHEMA_FILTER_CQL -> "num <= 20")
    VectorStandaloneDataApi.saveVectorData(AtlasDataName("jdbc", "to_part"), labels, "jdbc", Map(AtlasDataParams.DATA_URL -> url("jdbc_kinds"),
      AtlasStorageInfo.STORAGE_IS_APPEND -> "true", AtlasVectorDataSet.DATASET_PARTITION_MODE -> "attribute",
      AtlasVectorDataSet.DATASET_PARTITION_FIELD_PARAM -> "num", AtlasDataModelWDao.STORAGE_NAME_RULE -> "jdbc_part_$"))
    assertEquals(Seq(Seq("p2", "20", "POINT(102 31)")), rows("SELECT name, num, ST_AsText(geom) FROM jdbc_part_20"))
    // The part tables take jdbc_kinds' columns plus fid, so the source's val and day columns are
    // not carried over.
    assertEquals(rows("SELECT column_name FROM information_schema.columns WHERE table_name = 'jdbc_kinds' ORDER BY 1"),
      rows("SELECT column_name FROM information_schema.columns WHERE table_name = 'jdbc_part_10' AND column_name <> 'fid' ORDER BY 1"))
    assertConnectionsReleased(before)
  }

  @Test
  def copyBetweenPostgisAndShapefile(): Unit = {
    val before = sessions()
    def copy(from: String, fromUrl: String, to: String, toUrl: String): Unit =
      VectorStandaloneDataApi.transformData(from, Map(AtlasDataParams.DATA_URL -> fromUrl), to, Map(AtlasDataParams.DATA_URL -> toUrl))
    val shapefile = Files.createTempDirectory("shp").resolve("out").resolve("pts").toString
    sql("DROP TABLE IF EXISTS jdbc_copied")
    copy("jdbc", url("jdbc_pts"), "shapefile", shapefile)
    copy("shapefile", shapefile, "jdbc", url("jdbc_copied"))
    // a shapefile names its geometry field shape
    def columns(geometry: String) = s"name, num, val, day::date, ST_AsText($geometry), ST_SRID($geometry)"
    // day is cast to date on both sides, so only the calendar day is compared.
    assertEquals(rows(s"SELECT ${columns("geom")} FROM jdbc_pts ORDER BY num"),
      rows(s"SELECT ${columns("shape")} FROM jdbc_copied ORDER BY num"))
    assertConnectionsReleased(before)
  }

  @Test
  def saveToGeoPackageAndLoadBack(): Unit = {
    val file = Files.createTempDirectory("gpkg").resolve("pts.gpkg")
    load("to_gpkg", url("jdbc_pts"))
    VectorStandaloneDataApi.saveVectorData(AtlasDataName("jdbc", "to_gpkg"), labels, "jdbc",
      Map(AtlasDataParams.DATA_URL -> s"geopkg://$file/pts"))
    val back = load("from_gpkg", s"geopkg://$file/pts").data.flatMap(_.toSeq)
    // PostGIS writes POINT(…) while the loaded JTS geometry prints POINT (…), so a space is put
    // before the bracket.
    val expected = rows("SELECT name, num, replace(ST_AsText(geom), '(', ' (') FROM jdbc_pts ORDER BY gid")
    assertEquals(expected, back.sortBy(_.getAttribute("gid").toString.toInt).toSeq
      .map(f => Seq(f.getAttribute("name"), f.getAttribute("num"), f.getDefaultGeometry).map(String.valueOf)))
  }

  @Test
  def wrongPasswordAndMissingTable(): Unit = {
    // The user/password@host form of the URL is kept, and only the password is changed.
    assertThrows(classOf[IoException], () =>
      load("bad_password", s"postgresql://$user/wrong-$password@$hostPort/$database/public.jdbc_pts"))
    assertThrows(classOf[NotFoundException], () => load("missing", url("jdbc_no_such_table")))
  }
}

object JdbcStoreTest {
  private def setting(property: String, env: String, default: String): String =
    // A system property wins over the environment variable, which wins over the default.
    sys.props.get(property).orElse(sys.env.get(env)).getOrElse(default)

  /**
   * A full host:port property overrides the separate host and port settings.
   */
  val hostPort: String = sys.props.getOrElse("atlas.test.pg.hostport",
    setting("atlas.test.pg.host", "PGHOST", "localhost") + ":" + setting("atlas.test.pg.port", "PGPORT", "5432"))
  val user: String = setting("atlas.test.pg.user", "PGUSER", "atlas")
  val password: String = setting("atlas.test.pg.password", "PGPASSWORD", "atlas")
  val database: String = setting("atlas.test.pg.database", "PGDATABASE", "atlas_test")
  val labels: Option[Map[String, String]] = Some(Map(DataManager.DATA_TYPE -> DataManager.DataType.VECTOR))

  /**
   * The URL puts the user and password before the host, and the schema-qualified table last.
   */
  def url(table: String): String = s"postgresql://$user/$password@$hostPort/$database/public.$table"

  def load(name: String, dataUrl: String, params: (String, String)*): VectorStandaloneDataSet[Envelope, String, SimpleFeature] = {
    val dataName = AtlasDataName("jdbc", name)
    VectorStandaloneDataApi.loadVectorData(dataName, labels, "jdbc", Map(AtlasDataParams.DATA_URL -> dataUrl) ++ params)
    DataManager.get[Envelope, String, SimpleFeature](dataName, labels)._1.asInstanceOf[VectorStandaloneDataSet[Envelope, String, SimpleFeature]]
  }

  private def connect(): Connection = DriverManager.getConnection(s"jdbc:postgresql://$hostPort/$database", user, password)

  def sql(statements: String*): Unit = {
    val cx = connect()
    // Each statement runs on the one connection, which is closed even when a statement fails.
    try statements.foreach(s => cx.createStatement().execute(s)) finally cx.close()
  }

  def rows(query: String): Seq[Seq[String]] = {
    val cx = connect()
    try {
      val rs = cx.createStatement().executeQuery(query)
      val result = scala.collection.mutable.ArrayBuffer[Seq[String]]()
      // Every column is turned into text with String.valueOf, so NULL becomes "null" and numbers
      // compare in their printed form.
      while (rs.next()) result += (1 to rs.getMetaData.getColumnCount).map(i => String.valueOf(rs.getObject(i)))
      result
    } finally cx.close()
  }

  def sessions(): Int =
    // Counts the user's server sessions, leaving out the one running this query.
    rows(s"SELECT count(*) FROM pg_stat_activity WHERE usename = '$user' AND pid <> pg_backend_pid()").head.head.toInt

  /** the sessions of the test user are back to what they were before (fewer when other clients of the server closed theirs) */
  def assertConnectionsReleased(before: Int): Unit = {
    var left = sessions()
    // The count is polled up to 50 times, 100 ms apart (about 5 seconds), and stops as soon as it
    // is no higher than before.
    for (_ <- 1 to 50 if left > before) {
      Thread.sleep(100)
      left = sessions()
    }
    assertTrue(left <= before, s"$left sessions open, $before before")
  }

  @BeforeAll
  def createTables(): Unit = {
    // Creates twelve rows with gid 1 to 12; row i has num 10i, val i/4 and a 4490 point at x = 100
    // + i, y = 30 + i/2, which the filter and partition tests rely on.
    sql("DROP TABLE IF EXISTS jdbc_pts",
      "CREATE TABLE jdbc_pts (gid serial PRIMARY KEY, name varchar(20), num integer, val double precision, " +
        "day date, geom geometry(Point, 4490))",
      "INSERT INTO jdbc_pts (name, num, val, day, geom) SELECT 'p' || i, i * 10, i / 4.0, " +
        "date '2024-01-01' + i, ST_SetSRID(ST_MakePoint(100 + i, 30 + i / 2.0), 4490) FROM generate_series(1, 12) i")
  }
}
