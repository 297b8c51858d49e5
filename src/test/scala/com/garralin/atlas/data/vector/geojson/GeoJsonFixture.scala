/*
 * Holds one GeoJSON collection and helpers to load it, either as inline text after "clob:" or
 * gzip-compressed and Base64-encoded after "blob:". load registers the data under a name through
 * the geojson store and returns the registered data set. features flattens that data set's
 * partitions into one sequence.
 */
package com.garralin.atlas.data.vector.geojson

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.storage.AtlasDataParams
import com.garralin.atlas.data.vector.standalone.common.api.VectorStandaloneDataApi
import com.garralin.atlas.dataset.common.manager.DataManager
import com.garralin.atlas.dataset.vector.standalone.VectorStandaloneDataSet
import org.apache.commons.codec.binary.Base64
import org.locationtech.jts.geom.Envelope
import org.opengis.feature.simple.SimpleFeature

// Three points and two polygons in EPSG:4490 with a text field to group by.
object GeoJsonFixture {
  /**
   * The last polygon has a null code and the Name key starts upper case; the store tests rely on
   * both, reading code as null and the field as name.
   */
  val json: String =
    """{"type":"FeatureCollection","crs":{"type":"name","properties":{"name":"EPSG:4490"}},"features":[
      |{"type":"Feature","id":"p1","geometry":{"type":"Point","coordinates":[116.1,39.9]},"properties":{"Name":"天安门","kind":"point","code":1}},
      |{"type":"Feature","id":"p2","geometry":{"type":"Point","coordinates":[116.2,39.95]},"properties":{"Name":"b","kind":"point","code":2}},
      |{"type":"Feature","id":"p3","geometry":{"type":"Point","coordinates":[116.3,40.0]},"properties":{"Name":"c","kind":"point","code":3}},
      |{"type":"Feature","id":"a1","geometry":{"type":"Polygon","coordinates":[[[116.0,39.8],[116.4,39.8],[116.4,40.1],[116.0,40.1],[116.0,39.8]]]},"properties":{"Name":"d","kind":"area","code":4}},
      |{"type":"Feature","id":"a2","geometry":{"type":"Polygon","coordinates":[[[116.5,40.0],[116.6,40.0],[116.6,40.2],[116.5,40.0]]]},"properties":{"Name":"e","kind":"area","code":null}}
      |]}""".stripMargin

  def clobUrl: String = "clob:" + json

  def blobUrl: String = {
    val bytes = new ByteArrayOutputStream()
    val gzip = new GZIPOutputStream(bytes)
    // Explicit UTF-8 keeps the non-ASCII name intact whatever the default charset is.
    gzip.write(json.getBytes("UTF-8"))
    // Closing the gzip stream writes its trailer; taking the bytes before close would give an
    // incomplete stream.
    gzip.close()
    "blob:" + Base64.encodeBase64String(bytes.toByteArray)
  }

  def load(name: AtlasDataName, labels: Map[String, String] = Map(), url: String = clobUrl)
    : VectorStandaloneDataSet[Envelope, String, SimpleFeature] = {
    // Empty labels are passed as None, and the same value is used for the lookup, so the get finds
    // what was loaded.
    val labelOpt = if (labels.isEmpty) None else Some(labels)
    VectorStandaloneDataApi.loadVectorData(name, labelOpt, "geojson", Map(AtlasDataParams.DATA_URL -> url))
    DataManager.get[Envelope, String, SimpleFeature](name, labelOpt)._1
      .asInstanceOf[VectorStandaloneDataSet[Envelope, String, SimpleFeature]]
  }

  def features(dataSet: VectorStandaloneDataSet[Envelope, String, SimpleFeature]): Seq[SimpleFeature] = {
    dataSet.getAtlasData.asInstanceOf[Array[Iterator[SimpleFeature]]].flatMap(_.toSeq)
  }
}
