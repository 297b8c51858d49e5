/*
 * Represents JDBC storage to the atlas data layer. It reports the "jdbc" format and accepts params
 * whose format matches it in any case. It adds no work before schema creation or update, and on
 * close it releases the storage info held by the base class.
 */
package com.garralin.atlas.data.vector.jdbc.datastore

import com.garralin.atlas.data.common.data.impl.AbstractAtlasDataStore
import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.vector.jdbc.datastore.JdbcAtlasDataStore.JDBC_STORAGE_FORMAT
import com.garralin.atlas.index.common.AtlasIndex

/**
 * jdbc数据存储实体
 */
class JdbcAtlasDataStore extends AbstractAtlasDataStore {

  /**
   * 数据存储类型
   *
   * @return
   */
  override def getDataStoreFormat: String = JDBC_STORAGE_FORMAT

  /**
   * Both pre-schema hooks are empty, so schema creation and index update go ahead without any
   * JDBC-side preparation.
   */
  override def preSchemaCreate(storageName: AtlasDataName, schema: AtlasSchema, params: Map[String, String]): Unit = {

  }

  override def preSchemaUpdate[Q, R](storageName: AtlasDataName, atlasSchema: AtlasSchema, atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Unit = {

  }

  /**
   * 判断是否可以处理
   *
   * @param params 参数对象
   * @return true or false
   */
  override def canProcess(params: Map[String, String]): Boolean = {
    //存储格式为jdbc(忽略大小写)即可认为可以处理
    params.get(AtlasDataStore.DATA_STORE_FORMAT)
      .exists(_.equalsIgnoreCase(JDBC_STORAGE_FORMAT))
  }

  override def close(): Unit = {
    atlasStorageInfo.close()
  }
}

object JdbcAtlasDataStore extends Serializable {
  val JDBC_STORAGE_FORMAT = "jdbc"
}
