/*
 * Parameter extractor shared by the vector stores. The schema, create and write stages keep the
 * vector keys every store reads (selected columns, CQL filter, unified EPSG; append and force;
 * the dataset partition mode and its field and number) and add what the store's own _extract*
 * stage picks.
 */
package com.garralin.atlas.dataset.vector.common

import com.garralin.atlas.common.params.AtlasParams
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.common.storage.impl.AbstractAtlasDataParams

import scala.collection.mutable

/**
 * 矢量数据参数抽取器基类
 */
abstract class AbstractVectorDataParams extends AbstractAtlasDataParams {

  protected def _extractGetSchemaParams(params: Map[String, String]): Map[String, String]

  protected def _extractCreateSchemaParams(params: Map[String, String]): Map[String, String]

  protected def _extractWriteParams(params: Map[String, String]): Map[String, String]

  override def extractGetSchemaParams(params: Map[String, String]): Map[String, String] = {
    copyKeys(params, Seq(AtlasVectorSchema.SCHEMA_SELECT_COLUMNS, AtlasVectorSchema.SCHEMA_FILTER_CQL,
      AtlasVectorSchema.SCHEMA_UNITY_EPSG)) ++ _extractGetSchemaParams(params)
  }

  override def extractCreateSchemaParams(params: Map[String, String]): Map[String, String] = {
    copyKeys(params, Seq(AtlasStorageInfo.STORAGE_IS_APPEND, AtlasStorageInfo.STORAGE_WRITE_FORCE)) ++
      _extractCreateSchemaParams(params)
  }

  override def extractWriteParams(params: Map[String, String]): Map[String, String] = {
    copyKeys(params, Seq(AtlasStorageInfo.STORAGE_IS_APPEND, AtlasVectorDataSet.DATASET_PARTITION_MODE,
      AtlasVectorDataSet.DATASET_PARTITION_FIELD_PARAM, AtlasVectorDataSet.DATASET_PARTITION_NUMBER_PARAM)) ++
      _extractWriteParams(params)
  }

  private def copyKeys(params: Map[String, String], keys: Seq[String]): Map[String, String] = {
    val map = new mutable.HashMap[String, String]()
    keys.foreach(key => AtlasParams.putIfExist(params, key, map, key))
    map.toMap
  }
}
