/*
 * Builds a dataset from a read DAO and writes a dataset through a write DAO, with hooks that run
 * after each side has finished.
 */
package com.garralin.atlas.data.common.dataset

import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataModelWDao}
import com.garralin.atlas.index.common.AtlasIndex

import scala.reflect.ClassTag

/**
 * 数据集提供者
 */
trait AtlasDataSetProvider {

  def provideData[Q, R, T: ClassTag](atlasIndex: AtlasIndex[Q, R], atlasDataModelRDao: AtlasDataModelRDao,
                                     params: Map[String, String]): AtlasDataSet[Q, R, T]

  def saveData[Q, R, T: ClassTag](dataSet: AtlasDataSet[Q, R, T], atlasDataModelWDao: AtlasDataModelWDao,
                                  params: Map[String, String]): AtlasResultMetadata

  def afterSave[Q, R, T: ClassTag](atlasDataModelWDao: AtlasDataModelWDao, dataSet: AtlasDataSet[Q, R, T],
                                   resultMetadata: AtlasResultMetadata): Unit

  def afterRead(atlasDataModelRDao: AtlasDataModelRDao): Unit
}

object AtlasDataSetProvider {
  //期望的读取分区数
  val PREFER_PARTITION_NUM = "atlas.data.prefer.partition.num"
}
