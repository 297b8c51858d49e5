/*
 * Returns the first registered GeometrySerializer, in provider order, whose canProcess accepts the
 * params.
 */
package com.garralin.atlas.data.vector.serialization.common

import java.util.ServiceLoader

import com.garralin.atlas.common.error.NotFoundException

import scala.collection.JavaConverters._

/**
 * 通过ServiceLoader查找可处理给定参数的图斑序列化类
 */
object GeometrySerializerFactory {
  def getSerializer(params: Map[String, String]): GeometrySerializer = {
    // Providers are built lazily, so the search stops at the first match; if none matches,
    // NotFoundException is thrown.
    val factories = ServiceLoader.load(classOf[GeometrySerializer])
    val factoryOpt = factories.iterator().asScala.find(_.canProcess(params))
    factoryOpt.getOrElse(
      throw new NotFoundException("无法获取到图斑反序列化类!")
    )
  }
}
