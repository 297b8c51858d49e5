package com.garralin.atlas.dataset.common.category

/**
 * spark引擎的数据集
 */
trait SparkDS
