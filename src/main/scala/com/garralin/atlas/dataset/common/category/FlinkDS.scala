package com.garralin.atlas.dataset.common.category

/**
 * flink引擎的数据集
 */
trait FlinkDS
