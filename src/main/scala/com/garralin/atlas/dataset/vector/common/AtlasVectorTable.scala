/*
 * Combines vector statistics, vector dataset and table dataset behaviour into one table type. Its
 * schema is a new AtlasVectorSchema built from the dataset name.
 */
package com.garralin.atlas.dataset.vector.common

import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.dataset.common.category.TableDS
import com.garralin.atlas.dataset.table.common.AtlasTableDataSet
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorStatistic

trait AtlasVectorTable[Q, R,T] extends AtlasVectorStatistic with AtlasVectorDataSet[Q,R,T] with AtlasTableDataSet[Q, R, T] with TableDS {
  //dataset schema
  override def getAtlasSchema: AtlasSchema = AtlasVectorSchema(getDataName)
}
