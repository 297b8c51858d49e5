/*
 * Chooses and builds the JDBC data model access objects: globalCanProcess tells a caller whether
 * these params describe JDBC storage, and the read and write DAOs it creates receive the schemas
 * and params unchanged.
 */
package com.garralin.atlas.data.vector.jdbc.dao

import com.garralin.atlas.data.common.data.{AtlasDataModelDaoFactory, AtlasDataModelRDao, AtlasDataModelWDao, AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.vector.jdbc.datastore.JdbcAtlasDataStore

/**
 * jdbc存储数据模型访问接口构建工厂
 */
class JdbcDMDaoFactory extends AtlasDataModelDaoFactory {
  /**
   * 构建数据模型读取接口
   *
   * @param atlasSchema 数据结构
   * @param params      存储参数
   * @return
   */
  override def createDMRDao[F](atlasSchema: AtlasSchema, params: Map[String, String]): AtlasDataModelRDao = {
    new JdbcDMRDao(atlasSchema, params)
  }

  /**
   * 构建数据模型写入接口
   *
   * @param atlasSchema 数据结构
   * @param params      存储参数
   * @return
   */
  override def createDMWDao[F](storageName: AtlasDataName, atlasSchema: AtlasSchema,
                               createSchema: AtlasSchema, params: Map[String, String]): AtlasDataModelWDao = {
    new JdbcDMWDao(storageName, atlasSchema, createSchema, params)
  }

  /**
   * 判断当前工厂是否可以构建
   *
   * @param params 构建参数
   * @return
   */
  override def globalCanProcess(params: Map[String, String]): Boolean = {
    // A missing format key gives false, and the match ignores case, so "JDBC" or "Jdbc" both pass.
    params.get(AtlasDataStore.DATA_STORE_FORMAT).exists(JdbcAtlasDataStore.JDBC_STORAGE_FORMAT.equalsIgnoreCase)
  }
}
