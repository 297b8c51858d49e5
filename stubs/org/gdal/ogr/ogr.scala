/*
 * Stands in for GDAL's OGR Java bindings (org.gdal.ogr: ogr, Driver, DataSource, Layer, FeatureDefn,
 * FieldDefn, Feature, Geometry), whose JNI library no registry serves. Only the members the GDAL
 * helpers and the FileGDB write DAO call. The work is handed on to Debian's gdal-bin: drivers come
 * from `ogrinfo --formats`, layers are listed with ogrinfo and dropped with its SQL, a new layer is
 * made by ogr2ogr from a header-only CSV whose .csvt gives the field types, and the features of a
 * layer are collected in a temporary GeoJSON file that ogr2ogr appends when the data source is
 * synced or deleted. Geometries are JTS geometries.
 */
package org.gdal.ogr

import java.io.{BufferedWriter, File, OutputStreamWriter}
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.apache.commons.io.FileUtils
import org.gdal.osr.SpatialReference
import org.locationtech.jts.geom.{Coordinate, GeometryCollection, LineString, Point, Polygon, Geometry => JtsGeometry}
import org.locationtech.jts.io.WKBReader

import scala.collection.mutable.ArrayBuffer

object ogr {
  val wkbUnknown = 0
  val wkbPoint = 1
  val wkbLineString = 2
  val wkbPolygon = 3
  val wkbMultiPoint = 4
  val wkbMultiLineString = 5
  val wkbMultiPolygon = 6
  val wkbNone = 100

  val OFTInteger = 0
  val OFTReal = 2
  val OFTString = 4
  val OFTDate = 9
  val OFTDateTime = 11
  val OFTInteger64 = 12

  val ODrCCreateDataSource = "CreateDataSource"
  val ODsCCreateLayer = "CreateLayer"

  val OGRERR_NONE = 0
  val OGRERR_FAILURE = 6

  // driver name -> can create, filled by RegisterAll
  private var drivers: Map[String, Boolean] = _

  def RegisterAll(): Unit = synchronized {
    if (drivers == null) {
      val (code, out) = run("ogrinfo", "--formats")
      val line = """^\s+(\S.*?) -[a-z,]*vector[a-z,]*- \(([^)]*)\):.*$""".r
      drivers = if (code != 0) Map() else out.split("\n").collect { case line(name, caps) => name -> caps.contains("w") }.toMap
    }
  }

  def GetDriverByName(name: String): Driver = synchronized {
    if (drivers == null) null else drivers.get(name).map(canCreate => new Driver(name, canCreate)).orNull
  }

  def CreateGeometryFromWkb(wkb: Array[Byte]): Geometry = new Geometry(new WKBReader().read(wkb))

  /** Runs one gdal-bin command; gives its exit code and its output (stdout and stderr). */
  private[gdal] def run(command: String*): (Int, String) = {
    try {
      val process = new ProcessBuilder(command: _*).redirectErrorStream(true).start()
      val out = new String(process.getInputStream.readAllBytes(), StandardCharsets.UTF_8)
      val code = process.waitFor()
      if (code != 0) lastError.set(out.trim)
      (code, out)
    } catch {
      case e: java.io.IOException =>
        lastError.set(e.getMessage)
        (-1, e.getMessage)
    }
  }

  private[gdal] val lastError = new ThreadLocal[String]

  private[gdal] def quoteName(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""
}

class Driver private[ogr](name: String, canCreate: Boolean) {
  def GetName(): String = name

  /**
   * In this stub any capability other than ODrCCreateDataSource gives false, while a GDAL driver
   * also reports the others it has, such as deleting a data source.
   */
  def TestCapability(cap: String): Boolean = cap == ogr.ODrCCreateDataSource && canCreate

  /** An empty geodatabase: ogr2ogr makes it around a placeholder table, which is then dropped. */
  def CreateDataSource(path: String): DataSource = {
    if (!canCreate || new File(path).exists()) return null
    val tmp = Files.createTempDirectory("ogr").toFile
    try {
      val csv = Layer.writeSchemaCsv(tmp, Seq())
      val (code, _) = ogr.run("ogr2ogr", "-f", name, path, csv, "-oo", "KEEP_GEOM_COLUMNS=NO", "-nln", Layer.PLACEHOLDER, "-nlt", "NONE")
      if (code != 0 || ogr.run("ogrinfo", "-q", path, "-sql", s"DROP TABLE ${ogr.quoteName(Layer.PLACEHOLDER)}")._1 != 0) return null
    } finally {
      FileUtils.deleteQuietly(tmp)
    }
    Open(path, 1)
  }

  def Open(path: String, update: Int): DataSource = {
    val (code, out) = ogr.run("ogrinfo", "-ro", path)
    if (code != 0 || !out.contains(s"using driver `$name' successful")) return null
    // "Layer: name (Point)" in ogrinfo 3.6 for a geodatabase, "1: name (Point)" for other sources
    val line = """^\s*(?:\d+|Layer): (.+?)(?: \([^()]*\))?$""".r
    val names = out.split("\n").collect { case line(layerName) => layerName }
    new DataSource(path, update != 0, names)
  }
}

class DataSource private[ogr](path: String, update: Boolean, layerNames: Seq[String]) {
  private val layers = ArrayBuffer[Layer](layerNames.map(new Layer(path, _, ogr.wkbUnknown, null, Seq(), true)): _*)

  def GetName(): String = path

  def GetLayerCount(): Int = layers.length

  def GetLayerByIndex(index: Int): Layer = if (index >= 0 && index < layers.length) layers(index) else null

  def GetLayerByName(name: String): Layer =
    layers.find(_.GetName() == name).orElse(layers.find(_.GetName().equalsIgnoreCase(name))).orNull

  /**
   * Only ODsCCreateLayer can give true here, even though DeleteLayer works; GDAL's data source
   * also reports ODsCDeleteLayer when it can delete layers.
   */
  def TestCapability(cap: String): Boolean = update && cap == ogr.ODsCCreateLayer

  def DeleteLayer(index: Int): Int = {
    if (!update || index < 0 || index >= layers.length) return ogr.OGRERR_FAILURE
    val layer = layers(index)
    if (layer.onDisk && ogr.run("ogrinfo", "-q", path, "-sql", s"DROP TABLE ${ogr.quoteName(layer.GetName())}")._1 != 0)
      return ogr.OGRERR_FAILURE
    layer.discard()
    layers.remove(index)
    ogr.OGRERR_NONE
  }

  def CreateLayer(name: String, srs: SpatialReference, geomType: Int, options: java.util.Vector[String]): Layer = {
    if (!update || GetLayerByName(name) != null) return null
    val layer = new Layer(path, name, geomType, srs, Option(options).map(_.toArray.toSeq.map(_.toString)).getOrElse(Seq()), false)
    layers += layer
    layer
  }

  /** Writes what the layers hold; a failing command's output is the thread's last error. */
  def SyncToDisk(): Int = {
    if (layers.map(_.flush()).forall(_ == ogr.OGRERR_NONE)) ogr.OGRERR_NONE else ogr.OGRERR_FAILURE
  }

  def delete(): Unit = {
    SyncToDisk()
    layers.foreach(_.discard())
    layers.clear()
  }
}

class Layer private[ogr](path: String, name: String, geomType: Int, srs: SpatialReference, options: Seq[String],
                         private[ogr] var onDisk: Boolean) {
  private var defn: FeatureDefn = _
  private var tmpDir: File = _
  private var writer: BufferedWriter = _
  private var count = 0L

  def GetName(): String = name

  def GetLayerDefn(): FeatureDefn = {
    if (defn == null) defn = new FeatureDefn(if (onDisk) readFields() else Seq())
    defn
  }

  /**
   * Once the layer is on disk this stub refuses any new field, while GDAL lets a driver that
   * supports OLCCreateField add fields to an existing layer.
   */
  def CreateField(field: FieldDefn, approxOk: Int): Int = {
    if (onDisk) return ogr.OGRERR_FAILURE
    val copy = new FieldDefn(field.GetName(), field.GetFieldType())
    copy.SetWidth(field.GetWidth())
    GetLayerDefn().fields += copy
    ogr.OGRERR_NONE
  }

  def CreateFeature(feature: Feature): Int = {
    // the fields are fixed by the first feature: the layer is made now, so the features carry
    // the names the driver gave the fields
    if (!onDisk && !create()) return ogr.OGRERR_FAILURE
    if (writer == null) {
      tmpDir = Files.createTempDirectory("ogr").toFile
      writer = new BufferedWriter(new OutputStreamWriter(
        Files.newOutputStream(new File(tmpDir, "features.geojson").toPath), StandardCharsets.UTF_8))
      writer.write("{\"type\":\"FeatureCollection\",\"features\":[\n")
    }
    if (count > 0) writer.write(",\n")
    writer.write(feature.toGeoJson(GetLayerDefn()))
    count += 1
    ogr.OGRERR_NONE
  }

  /** Makes the layer if it is not on disk yet, then appends the collected features. */
  private[ogr] def flush(): Int = {
    if (!onDisk && !create()) return ogr.OGRERR_FAILURE
    if (writer == null) return ogr.OGRERR_NONE
    try {
      writer.write("\n]}\n")
      writer.close()
      writer = null
      val (code, _) = ogr.run("ogr2ogr", "-append", "-update", path, new File(tmpDir, "features.geojson").getPath,
        "-oo", "DATE_AS_STRING=YES", "-nln", name)
      if (code != 0) ogr.OGRERR_FAILURE else ogr.OGRERR_NONE
    } finally {
      discard()
    }
  }

  private[ogr] def discard(): Unit = {
    if (writer != null) writer.close()
    writer = null
    count = 0
    FileUtils.deleteQuietly(tmpDir)
    tmpDir = null
  }

  private def create(): Boolean = {
    val tmp = Files.createTempDirectory("ogr").toFile
    try {
      val fields = GetLayerDefn().fields
      val command = ArrayBuffer("ogr2ogr", "-update", path, Layer.writeSchemaCsv(tmp, fields),
        "-oo", "KEEP_GEOM_COLUMNS=NO", "-nln", name, "-nlt", Layer.GEOMETRY_NAMES.getOrElse(geomType, "GEOMETRY"))
      if (srs != null && srs.toUserInput != null) command ++= Seq("-a_srs", srs.toUserInput)
      if (!options.exists(_.toUpperCase.startsWith("GEOMETRY_NAME="))) command ++= Seq("-lco", "GEOMETRY_NAME=SHAPE")
      options.foreach(option => command ++= Seq("-lco", option))
      if (ogr.run(command: _*)._1 != 0) return false
      onDisk = true
      if (fields.isEmpty) {
        ogr.run("ogrinfo", "-q", path, "-sql", s"ALTER TABLE ${ogr.quoteName(name)} DROP COLUMN ${ogr.quoteName(Layer.PLACEHOLDER)}")
      }
      // the driver may launder names; fields keep their order
      val names = readFields().map(_.GetName())
      if (names.length == fields.length) fields.indices.foreach(i => fields(i).name = names(i))
      true
    } finally {
      FileUtils.deleteQuietly(tmp)
    }
  }

  private def readFields(): Seq[FieldDefn] = {
    val (_, out) = ogr.run("ogrinfo", "-ro", "-so", path, name)
    val lines = out.split("\n")
    val start = lines.lastIndexWhere(l => l.startsWith("FID Column =") || l.startsWith("Geometry Column ="))
    val field = """^(.+): (\w+)(?:\(\w+\))? \(\d+\.\d+\)$""".r
    lines.drop(start + 1).collect { case field(fieldName, typeName) =>
      // A type outside the six mapped names, such as Binary or Time, reads as OFTString in this
      // stub, while GDAL reports the field's own type.
      new FieldDefn(fieldName, Layer.TYPE_NAMES.map(_.swap).getOrElse(typeName, ogr.OFTString))
    }
  }
}

object Layer {
  private[ogr] val PLACEHOLDER = "ogr_placeholder"

  private val GEOMETRY_NAMES = Map(ogr.wkbUnknown -> "GEOMETRY", ogr.wkbPoint -> "POINT", ogr.wkbLineString -> "LINESTRING",
    ogr.wkbPolygon -> "POLYGON", ogr.wkbMultiPoint -> "MULTIPOINT", ogr.wkbMultiLineString -> "MULTILINESTRING",
    ogr.wkbMultiPolygon -> "MULTIPOLYGON", ogr.wkbNone -> "NONE")

  private val TYPE_NAMES = Map(ogr.OFTInteger -> "Integer", ogr.OFTInteger64 -> "Integer64", ogr.OFTReal -> "Real",
    ogr.OFTString -> "String", ogr.OFTDate -> "Date", ogr.OFTDateTime -> "DateTime")

  /** A CSV holding only the header, the geometry as WKT and the fields, with their types in the .csvt. */
  private[ogr] def writeSchemaCsv(dir: File, fields: Seq[FieldDefn]): String = {
    val columns = if (fields.isEmpty) Seq(PLACEHOLDER -> "String") else fields.map(field => {
      val typeName = TYPE_NAMES.getOrElse(field.GetFieldType(), "String")
      // the GDAL helpers give a width to text fields only
      val size = if (field.GetWidth() > 0) s"(${field.GetWidth()})" else ""
      field.GetName() -> (typeName + size)
    })
    val csv = new File(dir, "schema.csv")
    FileUtils.writeStringToFile(csv, ("WKT" +: columns.map(_._1)).map(ogr.quoteName).mkString(",") + "\n", StandardCharsets.UTF_8)
    FileUtils.writeStringToFile(new File(dir, "schema.csvt"), ("WKT" +: columns.map(_._2)).map(ogr.quoteName).mkString(","), StandardCharsets.UTF_8)
    csv.getPath
  }
}

class FeatureDefn private[ogr](fieldDefns: Seq[FieldDefn]) {
  private[ogr] val fields = ArrayBuffer(fieldDefns: _*)

  def GetFieldCount(): Int = fields.length

  def GetFieldDefn(index: Int): FieldDefn = fields(index)

  def GetFieldIndex(fieldName: String): Int = {
    val index = fields.indexWhere(_.GetName() == fieldName)
    if (index >= 0) index else fields.indexWhere(_.GetName().equalsIgnoreCase(fieldName))
  }
}

class FieldDefn(private[ogr] var name: String, fieldType: Int) {
  private var width = 0

  def GetName(): String = name

  def GetFieldType(): Int = fieldType

  def SetWidth(width: Int): Unit = this.width = width

  def GetWidth(): Int = width
}

class Feature(defn: FeatureDefn) {
  // an unset field is left out when the feature is written; a null one is written as null
  private val values = new Array[Option[Any]](defn.GetFieldCount())
  private var geometry: Geometry = _

  def SetField(index: Int, value: String): Unit = values(index) = Some(value)

  def SetField(index: Int, value: Int): Unit = values(index) = Some(value.toLong)

  def SetField(index: Int, value: Long): Unit = values(index) = Some(value)

  def SetField(index: Int, value: Double): Unit = values(index) = Some(value)

  /**
   * Only a tzFlag of 100 is written, as Z; GDAL also reads flags above 100 as offsets from UTC in
   * steps of 15 minutes, which this stub drops.
   */
  def SetField(index: Int, year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Float, tzFlag: Int): Unit = {
    val time = f"$hour%02d:$minute%02d:" + (if (second % 1 == 0) f"${second.toInt}%02d" else f"$second%06.3f")
    values(index) = Some(f"$year%04d-$month%02d-$day%02d" + (if (defn.GetFieldDefn(index).GetFieldType() == ogr.OFTDate) "" else "T" + time)
      + (if (tzFlag == 100) "Z" else ""))
  }

  def SetFieldNull(index: Int): Unit = values(index) = Some(null)

  def SetGeometry(geometry: Geometry): Int = {
    this.geometry = geometry
    ogr.OGRERR_NONE
  }

  /**
   * An empty body in this stub, while GDAL's delete frees the native feature.
   */
  def delete(): Unit = {}

  private[ogr] def toGeoJson(layerDefn: FeatureDefn): String = {
    val properties = values.indices.filter(i => values(i) != null).map(i => {
      val fieldType = layerDefn.GetFieldDefn(i).GetFieldType()
      val value = values(i).get match {
        case null => "null"
        case d: Double if d.isNaN || d.isInfinite => "null"
        case d: Double if fieldType == ogr.OFTInteger || fieldType == ogr.OFTInteger64 => d.toLong.toString
        case n @ (_: Long | _: Double) if fieldType == ogr.OFTInteger || fieldType == ogr.OFTInteger64 || fieldType == ogr.OFTReal => n.toString
        case s => Geometry.quote(s.toString)
      }
      Geometry.quote(layerDefn.GetFieldDefn(i).GetName()) + ":" + value
    })
    s"""{"type":"Feature","properties":{${properties.mkString(",")}},"geometry":${if (geometry == null) "null" else geometry.toGeoJson}}"""
  }
}

class Geometry private[ogr](private[ogr] val geometry: JtsGeometry) {
  private[ogr] def toGeoJson: String = Geometry.toGeoJson(geometry)
}

object Geometry {
  private def coordinate(c: Coordinate): String =
    if (java.lang.Double.isNaN(c.getZ)) s"[${c.x},${c.y}]" else s"[${c.x},${c.y},${c.getZ}]"

  private def coordinates(line: LineString): String = line.getCoordinates.map(coordinate).mkString("[", ",", "]")

  private def rings(polygon: Polygon): String =
    (polygon.getExteriorRing +: (0 until polygon.getNumInteriorRing).map(polygon.getInteriorRingN)).map(coordinates).mkString("[", ",", "]")

  private def parts(g: JtsGeometry): Seq[JtsGeometry] = (0 until g.getNumGeometries).map(g.getGeometryN)

  private[ogr] def toGeoJson(g: JtsGeometry): String = {
    val (kind, body) = g match {
      case p: Point => ("Point", if (p.isEmpty) "[]" else coordinate(p.getCoordinate))
      case l: LineString => ("LineString", coordinates(l))
      case p: Polygon => ("Polygon", if (p.isEmpty) "[]" else rings(p))
      case m: org.locationtech.jts.geom.MultiPoint => ("MultiPoint", parts(m).map(p => coordinate(p.getCoordinate)).mkString("[", ",", "]"))
      case m: org.locationtech.jts.geom.MultiLineString => ("MultiLineString", parts(m).map(l => coordinates(l.asInstanceOf[LineString])).mkString("[", ",", "]"))
      case m: org.locationtech.jts.geom.MultiPolygon => ("MultiPolygon", parts(m).map(p => rings(p.asInstanceOf[Polygon])).mkString("[", ",", "]"))
      case c: GeometryCollection => return s"""{"type":"GeometryCollection","geometries":${parts(c).map(toGeoJson).mkString("[", ",", "]")}}"""
    }
    s"""{"type":"$kind","coordinates":$body}"""
  }

  private[ogr] def quote(s: String): String = {
    val sb = new StringBuilder("\"")
    s.foreach {
      case '"' => sb.append("\\\"")
      case '\\' => sb.append("\\\\")
      case c if c < ' ' => sb.append(f"\\u${c.toInt}%04x")
      case c => sb.append(c)
    }
    sb.append('"').toString
  }
}
