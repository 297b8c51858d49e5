/*
 * Describes a dataset independently of its storage: the name it is registered or read under.
 */
package com.garralin.atlas.data.common.schema

import com.garralin.atlas.data.common.data.AtlasDataName

/**
 * 数据集结构描述
 */
trait AtlasSchema extends Serializable {
  def getDataName(): AtlasDataName

  def setDataName(dataName: AtlasDataName): Unit
}
