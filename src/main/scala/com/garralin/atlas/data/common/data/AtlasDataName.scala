/*
 * Names a dataset by a namespace and a local name (a folder and a layer, a schema and a table).
 * serializable writes the namespace behind a 4-character hex length and the local name after it,
 * so deserializable reads both back even when either holds the other's separator characters.
 */
package com.garralin.atlas.data.common.data

import com.garralin.atlas.common.utils.{StringUtils, UUIDUtils}
import org.apache.commons.lang3.{StringUtils => CommonsStringUtils}

/**
 * 数据名称：命名空间 + 本地名称
 */
case class AtlasDataName(nameSpace: String, localName: String) {
  override def toString: String = {
    if (CommonsStringUtils.isEmpty(nameSpace)) localName else nameSpace + ":" + localName
  }
}

object AtlasDataName {
  val TEMP_PREFIX = "atlas_temp_"

  //临时数据名称，用于不注册的数据集
  def getTempDataName(): AtlasDataName = AtlasDataName("", TEMP_PREFIX + UUIDUtils.getUUID)

  def serializable(atlasDataName: AtlasDataName): String = {
    val nameSpace = CommonsStringUtils.defaultString(atlasDataName.nameSpace)
    StringUtils.hexEncodeFormat(nameSpace.length.toShort) + nameSpace +
      CommonsStringUtils.defaultString(atlasDataName.localName)
  }

  def deserializable(string: String): AtlasDataName = {
    val nameSpaceLength = StringUtils.hexDecodeShortFormat(CommonsStringUtils.substring(string, 0, 4))
    AtlasDataName(CommonsStringUtils.substring(string, 4, 4 + nameSpaceLength),
      CommonsStringUtils.substring(string, 4 + nameSpaceLength))
  }
}
