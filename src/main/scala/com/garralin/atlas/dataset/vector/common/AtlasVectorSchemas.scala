/*
 * Serializes vector schemas into one length-prefixed string and parses them back. encodeSft writes
 * a feature type as its name, behind a 4-character hex length, followed by its spec. encode wraps
 * the dataset name, the origin name, the main feature type and any sub feature types, each behind
 * its own hex length, and decode walks the same layout with a running offset. Writer and reader
 * must agree on the field order and the prefix widths: 4 characters before each name and 8 before
 * each feature type. Every method times its work through AtlasTimer and returns the value it
 * assigned inside the timed block.
 */
package com.garralin.atlas.dataset.vector.common

import com.garralin.atlas.common.time.AtlasTimer
import com.garralin.atlas.common.utils.{CollectionUtils, StringUtils}
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.vector.common.feature.sft.deencode.SimpleFeatureTypes
import org.apache.commons.lang3.{StringUtils => CommonsStringUtils}
import org.opengis.feature.simple.SimpleFeatureType

object AtlasVectorSchemas {

  def encodeSft(sft: SimpleFeatureType): String = {
    var sftString: String = null

    AtlasTimer.costTime("sft序列化耗时"){
      val serializeName: String = sft.getName.toString

      val serializeSft = SimpleFeatureTypes.encodeType(sft,true)

      val sb = new StringBuilder
      // Example: for a type named roads, a 4-character prefix holding 5 comes first, then roads,
      // then the spec, so decodeSft finds the spec at offset 9.
      sb.append(StringUtils.hexEncodeFormat(serializeName.length.toShort)).append(serializeName)
        .append(serializeSft)

      sftString = sb.toString()
    }
    sftString
  }

  def decodeSft(string: String): SimpleFeatureType = {
    var sft: SimpleFeatureType = null
    AtlasTimer.costTime("sft反序列化耗时") {

      // The first 4 characters hold the name length. The name runs from 4 to 4 plus that length,
      // and everything after it is the spec.
      val nameLength = StringUtils.hexDecodeShortFormat(CommonsStringUtils.substring(string,0,4))
      val serializeName = CommonsStringUtils.substring(string,4,nameLength+4)

      val sftString = CommonsStringUtils.substring(string,nameLength+4)
      sft = SimpleFeatureTypes.createType(serializeName,sftString)
    }
    sft
  }

  def encode(atlasVectorSchema: AtlasVectorSchema): String = {
    var avsString: String = null

    AtlasTimer.costTime("avs序列化耗时") {
      val dataName = atlasVectorSchema.dataName
      val serializeName = AtlasDataName.serializable(dataName)

      val originDataName = atlasVectorSchema.getOriginDataName()
      var serializeOriginName: String = null
      // A missing origin name is written as an AtlasDataName of two empty strings, so the decoder
      // always finds an origin field in the second slot.
      if(originDataName!=null)
        serializeOriginName = AtlasDataName.serializable(originDataName)
      else serializeOriginName = AtlasDataName.serializable(AtlasDataName("",""))

      val serializeSft = encodeSft(atlasVectorSchema.getSimpleFeatureType())

      val sb = new StringBuilder
      // Names get Short-width prefixes and feature types get Int-width ones, which matches the
      // 4-character and 8-character reads in decode.
      sb.append(StringUtils.hexEncodeFormat(serializeName.length.toShort)).append(serializeName)
        .append(StringUtils.hexEncodeFormat(serializeOriginName.length.toShort)).append(serializeOriginName)
        .append(StringUtils.hexEncodeFormat(serializeSft.length)).append(serializeSft)

      // Sub feature types are appended with no count. Decode reads them until the string ends, so
      // an empty or absent list writes nothing and decodes to an empty buffer.
      if(CollectionUtils.nonEmpty(atlasVectorSchema.getSimpleFeatureTypes())) {
        for(i <- atlasVectorSchema.getSimpleFeatureTypes().indices) {
          val serializeSubSft = encodeSft(atlasVectorSchema.getSimpleFeatureTypes()(i))
          sb.append(StringUtils.hexEncodeFormat(serializeSubSft.length)).append(serializeSubSft)
        }
      }
      avsString = sb.toString()
    }
    avsString
  }

  def decode(schemaString: String): AtlasVectorSchema = {

    var avs: AtlasVectorSchema = null

    AtlasTimer.costTime("avs反序列化耗时") {
      // The offset moves past each prefix and then its payload, in turn. For example, a
      // 10-character name moves it to 14 before the origin prefix is read.
      var offset = 0
      val dataNameLength = StringUtils.hexDecodeShortFormat(CommonsStringUtils.substring(schemaString,offset, offset + 4))
      offset = offset + 4
      val serializeName = CommonsStringUtils.substring(schemaString,offset, offset + dataNameLength)
      offset = offset + dataNameLength
      val atlasDataName = AtlasDataName.deserializable(serializeName)

      //origin data name
      val originNameLength = StringUtils.hexDecodeShortFormat(CommonsStringUtils.substring(schemaString,offset, offset + 4))
      offset = offset + 4
      val originName = CommonsStringUtils.substring(schemaString,offset, offset + originNameLength)
      offset = offset + originNameLength
      val originDataName = AtlasDataName.deserializable(originName)

      val sftLength = StringUtils.hexDecodeIntFormat(CommonsStringUtils.substring(schemaString,offset, offset + 8))
      offset = offset + 8
      var mainSftString = CommonsStringUtils.substring(schemaString,offset, offset + sftLength)
      offset = offset + sftLength
      val mainSft = decodeSft(mainSftString)

      val sftSeq = scala.collection.mutable.Buffer[SimpleFeatureType]()
      var subSftLength = 0
      // Any characters left after the main type are read as sub-type records. Commons-lang
      // substring clamps out-of-range indexes, so a truncated record yields a shorter string here
      // instead of throwing an index exception.
      while (offset < schemaString.length) {
        subSftLength = StringUtils.hexDecodeIntFormat(CommonsStringUtils.substring(schemaString,offset, offset + 8))
        offset = offset + 8
        val subSftString = CommonsStringUtils.substring(schemaString,offset, offset + subSftLength)
        sftSeq.append(decodeSft(subSftString))
        offset = offset + subSftLength
      }

      // The schema is built from the decoded name and then given the main type, the sub types and
      // the origin name.
      avs = AtlasVectorSchema(atlasDataName)
      avs.setSimpleFeatureType(mainSft)
      avs.setSimpleFeatureTypes(sftSeq)
      avs.setOriginDataName(originDataName)
    }
    avs
  }

  def decode(atlasDataName: AtlasDataName, schemaString: String): AtlasVectorSchema = {

    var avs: AtlasVectorSchema = null

    AtlasTimer.costTime("avs反序列化耗时") {
      var offset = 0
      val dataNameLength = StringUtils.hexDecodeShortFormat(CommonsStringUtils.substring(schemaString,offset, offset + 4))
      offset = offset + 4
      val serializeName = CommonsStringUtils.substring(schemaString,offset, offset + dataNameLength)
      offset = offset + dataNameLength
      // the serialized name is parsed but the given atlasDataName is used instead
      AtlasDataName.deserializable(serializeName)

      //origin data name
      val originNameLength = StringUtils.hexDecodeShortFormat(CommonsStringUtils.substring(schemaString,offset, offset + 4))
      offset = offset + 4
      val originName = CommonsStringUtils.substring(schemaString,offset, offset + originNameLength)
      offset = offset + originNameLength
      val originDataName = AtlasDataName.deserializable(originName)

      val sftLength = StringUtils.hexDecodeIntFormat(CommonsStringUtils.substring(schemaString,offset, offset + 8))
      offset = offset + 8
      var mainSftString = CommonsStringUtils.substring(schemaString,offset, offset + sftLength)
      offset = offset + sftLength
      val mainSft = decodeSft(mainSftString)

      val sftSeq = scala.collection.mutable.Buffer[SimpleFeatureType]()
      var subSftLength = 0
      while (offset < schemaString.length) {
        subSftLength = StringUtils.hexDecodeIntFormat(CommonsStringUtils.substring(schemaString,offset, offset + 8))
        offset = offset + 8
        val subSftString = CommonsStringUtils.substring(schemaString,offset, offset + subSftLength)
        sftSeq.append(decodeSft(subSftString))
        offset = offset + subSftLength
      }

      // Only the caller's name reaches the result. Everything else is decoded exactly as in
      // decode(schemaString).
      avs = AtlasVectorSchema(atlasDataName)
      avs.setSimpleFeatureType(mainSft)
      avs.setSimpleFeatureTypes(sftSeq)
      avs.setOriginDataName(originDataName)
    }
    avs
  }
}
