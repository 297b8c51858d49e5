/*
 * Keeps the graph of data tags in memory as its edges, from father tag to tag, each with its
 * relation map. A node is present through its edges: removing it drops them, renaming it moves
 * them to the new tag. The map is concurrent, like DataManager's own maps.
 */
package com.garralin.atlas.dataset.common.manager.impl

import com.garralin.atlas.dataset.common.manager.{AtlasDataTag, AtlasDataTagPair, DataManagerStorage}

import java.util.concurrent.ConcurrentHashMap
import scala.collection.JavaConverters._

class MemoryDataManagerStorage() extends DataManagerStorage {
  private val edges = new ConcurrentHashMap[(AtlasDataTag, AtlasDataTag), Option[Map[String, String]]]()

  /**
   * 获取数据的关系
   *
   * 例如获取两表关联的字段
   */
  override def getDataRelation(dataU: AtlasDataTag, dataV: AtlasDataTag): Option[Map[String, String]] = {
    Option(edges.get((dataU, dataV))).flatten
  }

  /**
   * 获取直接前置依赖
   *
   * @param dataTag tag
   * @return
   */
  override def getPreDataTag(dataTag: AtlasDataTag): Seq[AtlasDataTag] = {
    edges.keySet().asScala.toSeq.collect { case (father, tag) if tag == dataTag => father }
  }

  /**
   * 获取直接后置依赖
   *
   * @param dataTag tag
   * @return
   */
  override def getBehDataTag(dataTag: AtlasDataTag): Seq[AtlasDataTag] = {
    edges.keySet().asScala.toSeq.collect { case (father, tag) if father == dataTag => tag }
  }

  /**
   * 获取与其有关系的所有数据以及关系
   */
  override def getAllDataRelation(dataTag: AtlasDataTag): Seq[AtlasDataTagPair] = {
    edges.asScala.toSeq.collect { case ((father, tag), relation) if father == dataTag || tag == dataTag =>
      AtlasDataTagPair(father, tag, relation) }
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
  override def removeNode(atlasDataTag: AtlasDataTag): Unit = {
    edges.keySet().removeIf(edge => edge._1 == atlasDataTag || edge._2 == atlasDataTag)
  }

  /**
   * 建立依赖关系
   */
  override def putEdgeValue(fatherDataTag: AtlasDataTag, atlasDataTag: AtlasDataTag, dataRelationOption: Option[Map[String, String]]): Unit = {
    edges.put((fatherDataTag, atlasDataTag), dataRelationOption)
  }

  /**
   * 命名调整
   */
  override def renameNode(rawAtlasDataTag: AtlasDataTag, newAtlasDataTag: AtlasDataTag): Unit = {
    def renamed(tag: AtlasDataTag) = if (tag == rawAtlasDataTag) newAtlasDataTag else tag
    getAllDataRelation(rawAtlasDataTag).foreach(pair => {
      edges.remove((pair.tagU, pair.tagV))
      edges.put((renamed(pair.tagU), renamed(pair.tagV)), pair.relation)
    })
  }
}

object MemoryDataManagerStorage{
  /**
   * Each call builds a new, empty instance.
   */
  def apply():MemoryDataManagerStorage={new MemoryDataManagerStorage()}
}
