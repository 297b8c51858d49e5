/*
 * Declares how a data manager stores a graph of data tags. Nodes can be added, removed and
 * renamed, and putEdgeValue links a father tag to a tag with an optional relation map. Queries
 * return a tag's direct predecessors, its successors, or every related pair along with its
 * relation.
 */
package com.garralin.atlas.dataset.common.manager

/**
 * Holds two related tags and the relation between them. It uses the same optional map type that
 * putEdgeValue accepts and getDataRelation returns.
 */
case class AtlasDataTagPair(tagU:AtlasDataTag, tagV:AtlasDataTag, relation:Option[Map[String, String]])

/**
 * 数据管理器的存储
 */
trait DataManagerStorage {

  /**
   * 获取数据的关系
   *
   * 例如获取两表关联的字段
   */
  def getDataRelation(dataU: AtlasDataTag, dataV: AtlasDataTag): Option[Map[String, String]]

  /**
   * 获取直接前置依赖
   *
   * @param dataTag tag
   * @return
   */
  def getPreDataTag(dataTag: AtlasDataTag): Seq[AtlasDataTag]

  /**
   * 获取直接后置依赖
   *
   * @param dataTag tag
   * @return
   */
  def getBehDataTag(dataTag: AtlasDataTag): Seq[AtlasDataTag]

  /**
   * 获取与其有关系的所有数据以及关系
   */
  def getAllDataRelation(dataTag: AtlasDataTag): Seq[AtlasDataTagPair]

  /**
   * 添加节点
   * @param atlasDataTag
   */
  def addNode(atlasDataTag: AtlasDataTag): Unit

  /**
   * 移除节点
   */
  def removeNode(atlasDataTag: AtlasDataTag)

  /**
   * 建立依赖关系
   */
  def putEdgeValue(fatherDataTag:AtlasDataTag, atlasDataTag: AtlasDataTag, dataRelationOption:Option[Map[String, String]]): Unit

  /**
   * 命名调整
   */
  def renameNode(rawAtlasDataTag:AtlasDataTag, newAtlasDataTag:AtlasDataTag)
}
