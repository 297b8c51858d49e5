/*
 * Chooses a StandardInput provider from those registered through ServiceLoader by asking each
 * whether it handles the given parameters.
 */
package com.garralin.atlas.common.io

import java.util.ServiceLoader

import com.garralin.atlas.common.error.NotFoundException

import scala.collection.JavaConverters._

trait StandardInputFactory {
  def canProcess(params: Map[String, String]): Boolean

  def getStandardInput(params: Map[String, String]): StandardInput
}

object StandardInputFactory {

  def apply(params: Map[String, String]): StandardInputFactory = {
    val factories = ServiceLoader.load(classOf[StandardInputFactory])

    // The first provider in ServiceLoader iteration order that accepts the parameters wins; if
    // none does, NotFoundException is thrown.
    val factoryOpt = factories.iterator().asScala.find(_.canProcess(params))

    factoryOpt.getOrElse(throw NotFoundException("无法获取到输入流!"))
  }
}
