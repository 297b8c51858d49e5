package com.garralin.atlas.data.vector.common.feature.sft

/**
  * 两个数据集合并后，左右原始字段在新schema中的索引，-1表示该字段已去掉
  *
  * @param leftIndexes  左侧每个原始字段的新索引
  * @param rightIndexes 右侧每个原始字段的新索引
  */
class BinaryFieldIndex(val leftIndexes: Array[Int], val rightIndexes: Array[Int]) extends Serializable
