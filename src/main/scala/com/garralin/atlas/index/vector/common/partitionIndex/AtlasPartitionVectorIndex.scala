package com.garralin.atlas.index.vector.common.partitionIndex

import com.garralin.atlas.index.common.partitionIndex.AtlasPartitionIndex
import org.locationtech.jts.geom.Envelope

/**
 * @Description: partitionIndex 的顶层接口
 **/
abstract class AtlasPartitionVectorIndex[R] extends AtlasPartitionIndex[Envelope, R]
