/*
 * Returns the first registered GeometryDeserializer, in provider order, whose canProcess accepts
 * the params.
 */
package com.garralin.atlas.data.vector.serialization.common

import java.util.ServiceLoader

import com.garralin.atlas.common.error.NotFoundException

import scala.collection.JavaConverters._

/**
 * 通过ServiceLoader查找可处理给定参数的图斑解析类
 */
object GeometryDeserializerFactory {
  def getDeserializer(params: Map[String, String]): GeometryDeserializer = {
    val factories = ServiceLoader.load(classOf[GeometryDeserializer])
    val factoryOpt = factories.iterator().asScala.find(_.canProcess(params))
    // If no provider accepts them, NotFoundException is thrown rather than returning null.
    factoryOpt.getOrElse(
      throw new NotFoundException("无法获取到图斑解析类!")
    )
  }
}
