/*
 * Defines factories that build an IndexKeySpace for a feature type from string parameters, and
 * picks one at runtime through the Java ServiceLoader.
 */
package com.garralin.atlas.index.vector.common.geomesa

import java.util.ServiceLoader

import com.garralin.atlas.common.error.NotFoundException
import org.opengis.feature.simple.SimpleFeatureType

import scala.collection.JavaConverters._

trait IndexKeySpaceFactory {

  /**
   * 生成索引键值空间
   * @param sft
   * @param params
   * @return
   */
  def createKeyIndexSpace(sft: SimpleFeatureType,
                          params: Map[String, String]): IndexKeySpace

  /**
   * 检查是否支持用当前的配置生成索引键值
   * @param params
   * @return
   */
  def canProcess(params: Map[String, String]): Boolean
}

object IndexKeySpaceFactory {

  val SPATIAL_KEY = "atlas.index.storage.name"

  def apply(params: Map[String, String]): IndexKeySpaceFactory = {
    val services = ServiceLoader.load(classOf[IndexKeySpaceFactory])
    // Returns the first registered factory whose canProcess accepts the parameters, in
    // ServiceLoader iteration order; when none accepts, a NotFoundException is thrown instead of
    // returning null.
    services.iterator().asScala
      .find(keySpaceFactory => keySpaceFactory.canProcess(params))
      .getOrElse({
        val msg = "无法找到指定的键值工厂!"
        throw NotFoundException(msg)
      })
  }
}
