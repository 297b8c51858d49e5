/*
 * Standalone-framework variant of MemoryDataManager whose hooks have no side effects. It claims
 * parameters whose framework entry equals STANDALONE_FRAMEWORK and lets the put and remove hooks
 * pass through. A table rename only logs a warning, and the unique-field lookup and
 * persist/unpersist throw NotImplementedException. The vector metadata getters hand the registered
 * dataset to its StandaloneDataSetManagerOp; the boundary comes from the dataset's schema.
 */
package com.garralin.atlas.dataset.standalone.manager

import com.garralin.atlas.common.config.AtlasSystemProperties.{ATLAS_FRAMEWORK, STANDALONE_FRAMEWORK}
import com.garralin.atlas.common.error.NotImplementedException
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.dataset.AtlasDataSet
import com.garralin.atlas.dataset.common.manager.impl.MemoryDataManager
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import com.garralin.atlas.data.vector.common.jts.JTSUtils
import com.garralin.atlas.data.vector.common.wkt.WktUtils
import com.garralin.atlas.dataset.common.manager.{AtlasDataTag, FieldInfo}
import org.opengis.feature.simple.SimpleFeatureType

/**
 *
 * @Description: standalone内存态管理
 *
 */
class StandaloneMemoryDataManager extends MemoryDataManager {

  /**
   * 判定处理器是否支持当前数据集
   *
   * @param canParams
   * @return
   */
  override def _canProcess(canParams: Map[String, String]): Boolean = {
    // A missing ATLAS_FRAMEWORK key gives None, so exists returns false. A present key matches
    // only when its value equals STANDALONE_FRAMEWORK.
    canParams.get(ATLAS_FRAMEWORK).exists(STANDALONE_FRAMEWORK.equals)
  }

  /**
   * 保存数据后的hook
   *
   * @param atlasDataTag
   * @param atlasDataSet
   */
  override protected def putHook[Q, R, T](atlasDataTag: AtlasDataTag, atlasDataSet: AtlasDataSet[Q, R, T]): Unit = {
    //do nothing
  }

  /**
   * 移除数据的hook
   *
   * @param atlasDataTag
   * @param deleteIfRelated
   * @return
   */
  override protected def removeHook[Q, R, T](atlasDataTag: AtlasDataTag, deleteIfRelated: Boolean): Boolean = {
    // Always reports success without touching any storage, whatever deleteIfRelated is.
    true
  }

  /**
   * 对表改名的hook
   *
   * @param rawDataTag
   * @param nDataTag
   */
  override protected def renameTable(rawDataTag: AtlasDataTag, nDataTag: AtlasDataTag): Unit = {
    // The rename is not applied here. Callers get no exception, only a warning in the log.
    logger.warn("暂未实现该方法!")
  }

  /**
   * 获取包含唯一值的字段名称
   *
   * @param atlasDataTag
   */
  override protected def getFinalOidFields(atlasDataTag: AtlasDataTag): String = {
    // Any caller that needs the unique-value field under the standalone framework fails here at
    // run time.
    throw NotImplementedException("未实现standalone架构下获取表唯一值的方法!")
  }

  /**
   * 持久化数据【入口】
   *
   * @param atlasDataName
   * @param labelOptions
   */
  override protected def persistData(atlasDataName: AtlasDataName, labelOptions: Option[Map[String, String]]): Unit = {
    // Persisting is not available under standalone: every call throws, whatever labelOptions
    // holds.
    throw NotImplementedException("未实现standalone架构下非持久化数据方法!")
  }

  /**
   * 移除已持久化数据【入口】
   *
   * @param atlasDataName
   * @param labelOptions
   */
  override protected def unPersistData(atlasDataName: AtlasDataName, labelOptions: Option[Map[String, String]]): Unit = {
    throw NotImplementedException("未实现standalone架构下持久化数据方法!")
  }

  /**
   * 获取默认的矢量几何列
   *
   * @param atlasDataTag
   * @return
   */
  override protected def getDefaultVectorGeomField(atlasDataTag: AtlasDataTag): String = {
    val atlasDataSet = dataSet.get(atlasDataTag)
    StandaloneDataSetManagerOp(atlasDataSet).getDefaultVectorGeomField(atlasDataSet)
  }

  /**
   * 获取矢量数据边界
   *
   * @param atlasDataTag
   * @return
   */
  override protected def getVectorBoundary(atlasDataTag: AtlasDataTag): String = {
    // The schema's select range, else its bounding box, written as WKT; null when it has neither.
    val sft = dataSet.get(atlasDataTag).getAtlasSchema.asInstanceOf[SimpleFeatureType]
    sft.getRange.orElse(sft.getBBox.map(JTSUtils.toGeometry)).map(WktUtils.write).orNull
  }

  /**
   * 获取矢量空间坐标系
   *
   * @param atlasDataTag
   * @return
   */
  override protected def getVectorCrsString(atlasDataTag: AtlasDataTag): String = {
    val atlasDataSet = dataSet.get(atlasDataTag)
    StandaloneDataSetManagerOp(atlasDataSet).getVectorCrsString(atlasDataSet)
  }

  /**
   * 获取矢量字段列表
   *
   * @param atlasDataTag
   * @return
   */
  override protected def getDataFields(atlasDataTag: AtlasDataTag): Array[FieldInfo] = {
    val atlasDataSet = dataSet.get(atlasDataTag)
    StandaloneDataSetManagerOp(atlasDataSet).getDataFields(atlasDataSet)
  }
}
