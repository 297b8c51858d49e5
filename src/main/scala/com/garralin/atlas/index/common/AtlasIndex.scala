/*
 * Marks the index of a dataset: Q is the query key (an envelope for vector data), R the value
 * found under it.
 */
package com.garralin.atlas.index.common

/**
 * 数据集索引
 */
trait AtlasIndex[Q, R] extends Serializable
