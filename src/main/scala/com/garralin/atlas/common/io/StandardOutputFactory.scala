/*
 * Chooses an output provider from those registered through ServiceLoader by asking each whether it
 * handles the given parameters.
 */
package com.garralin.atlas.common.io

import java.util.ServiceLoader

import com.garralin.atlas.common.error.NotFoundException

import scala.collection.JavaConverters._

trait StandardOutputFactory {
  def canProcess(params: Map[String, String]): Boolean

  def getStandardOutput(params: Map[String, String]): StandardOutput
}

object StandardOutputFactory {

  def apply(params: Map[String, String]): StandardOutputFactory = {
    val factories = ServiceLoader.load(classOf[StandardOutputFactory])

    // The first provider in ServiceLoader iteration order that accepts the parameters is returned;
    // if none does, NotFoundException is thrown.
    val factoryOpt = factories.iterator().asScala.find(_.canProcess(params))

    factoryOpt.getOrElse(throw NotFoundException("无法获取到输出流!"))
  }

}
