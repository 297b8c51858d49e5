/*
 * What a partitioner is asked to reach: a number of partitions, and the size of a grid cell in CRS
 * units.
 */
package com.garralin.atlas.index.vector.common.partition

/**
 * 期望的分区信息
 */
case class ExpectPartitionInfo(expectNum: Int, expectCellSize: Double)
