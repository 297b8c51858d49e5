/*
 * What one write or read partition reports back; partitions combine their reports by merge.
 */
package com.garralin.atlas.data.common.dataset

/**
 * 数据集结果元数据
 */
trait AtlasResultMetadata extends Serializable {
  def merge(resultMetadata: AtlasResultMetadata): AtlasResultMetadata
}
