/*
 * Picks an AtlasDataStore for the connection parameters by loading every implementation registered
 * with Java ServiceLoader and returning the first whose canProcess accepts them; if none does, it
 * throws NotFoundException.
 */
package com.garralin.atlas.data.common.data

import java.util

import com.garralin.atlas.common.error.NotFoundException

import scala.collection.JavaConverters._

object AtlasDataHub {
  def getAtlasDataStore(params: Map[String, String]): AtlasDataStore = {
    //数据仓库工厂类必须放在resource下的META-INF/services中才可以通过此方式加载到
    val factories: util.ServiceLoader[AtlasDataStore]  = java.util.ServiceLoader.load(classOf[AtlasDataStore])
    val factoryOpt = factories.iterator().asScala.find(x => x.canProcess(params))

    factoryOpt.getOrElse({
      throw NotFoundException("无法获取到数据源!")
    })
  }
}
