/*
 * Fulfils the storage contract while holding no state. Every query returns an empty result and
 * every mutation does nothing, so nodes or edges added earlier never show up in later queries.
 */
package com.garralin.atlas.dataset.common.manager.impl

import com.garralin.atlas.dataset.common.manager.{AtlasDataTag, AtlasDataTagPair, DataManagerStorage}

class MemoryDataManagerStorage() extends DataManagerStorage {

  /**
   * 获取数据的关系
   *
   * 例如获取两表关联的字段
   */
  override def getDataRelation(dataU: AtlasDataTag, dataV: AtlasDataTag): Option[Map[String, String]] = {
    // Returns None for any pair of tags, even after putEdgeValue was given a relation.
    None
  }

  /**
   * 获取直接前置依赖
   *
   * @param dataTag tag
   * @return
   */
  override def getPreDataTag(dataTag: AtlasDataTag): Seq[AtlasDataTag] = {
    // Always empty, whatever edges were put; getBehDataTag below behaves the same.
    Nil
  }

  /**
   * 获取直接后置依赖
   *
   * @param dataTag tag
   * @return
   */
  override def getBehDataTag(dataTag: AtlasDataTag): Seq[AtlasDataTag] = {
    Nil
  }

  /**
   * 获取与其有关系的所有数据以及关系
   */
  override def getAllDataRelation(dataTag: AtlasDataTag): Seq[AtlasDataTagPair] = {
    // Nil, so callers looping over related pairs see none.
    Nil
  }

  /**
   * 添加节点
   *
   * @param atlasDataTag
   */
  override def addNode(atlasDataTag: AtlasDataTag): Unit = {}

  /**
   * 移除节点
   */
  override def removeNode(atlasDataTag: AtlasDataTag): Unit = {}

  /**
   * 建立依赖关系
   */
  override def putEdgeValue(fatherDataTag: AtlasDataTag, atlasDataTag: AtlasDataTag, dataRelationOption: Option[Map[String, String]]): Unit = {}

  /**
   * 命名调整
   */
  override def renameNode(rawAtlasDataTag: AtlasDataTag, newAtlasDataTag: AtlasDataTag): Unit = {
  }
}

object MemoryDataManagerStorage{
  /**
   * Each call builds a new instance, but with no state they all behave identically.
   */
  def apply():MemoryDataManagerStorage={new MemoryDataManagerStorage()}
}
