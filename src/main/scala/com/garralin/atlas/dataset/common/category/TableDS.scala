package com.garralin.atlas.dataset.common.category

/**
 * 属于数据表的数据集
 */
trait TableDS
