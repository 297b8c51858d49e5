/*
 * Reads the features of GeoJSON held in STORAGE_PATH as one partition. Each feature is rebuilt on
 * the schema's main type, whose attributes are the parsed ones in the same order (names lower-case).
 */
package com.garralin.atlas.data.vector.geojson.dao

import com.garralin.atlas.common.`with`.WithTargetClass
import com.garralin.atlas.data.common.data.AtlasDataModelRDao
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.vector.common.feature.sf.SimpleFeatureBuilderUtils
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.index.common.AtlasIndex
import org.geotools.data.geojson.GeoJSONReaderWithCrs

/**
 * geojson数据读取
 */
class GeoJsonDMRDao(var aSchema: AtlasSchema, params: Map[String, String]) extends AtlasDataModelRDao {

  override def query[Q, R, T](atlasIndex: AtlasIndex[Q, R], queryParams: Map[String, String]): Iterator[T] = {
    WithTargetClass[AtlasVectorSchema](aSchema, (atlasVectorSchema: AtlasVectorSchema) => {
      val collection = GeoJSONReaderWithCrs.parseFeatureCollection(params(AtlasStorageInfo.STORAGE_PATH))
      val sfb = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(atlasVectorSchema)
      collection.features().map(sf =>
        SimpleFeatureBuilderUtils.createSimpleFeature(sfb, sf.getAttributes, sf.getID).asInstanceOf[T])
    })
  }

  override def partition[Q, R](atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Array[Map[String, String]] = {
    Array(params)
  }

  override def afterRead(): Unit = {}
}
