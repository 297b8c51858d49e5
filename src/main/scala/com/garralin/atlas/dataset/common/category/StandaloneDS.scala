package com.garralin.atlas.dataset.common.category

/**
  * standalone引擎的数据集
  */
trait StandaloneDS
