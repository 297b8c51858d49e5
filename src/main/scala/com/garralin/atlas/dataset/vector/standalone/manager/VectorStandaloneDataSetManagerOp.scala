/*
 * Adapts the standalone dataset manager contract to vector data. canProcess accepts only
 * VectorStandaloneDataSet instances. The geometry-field, CRS and field-list queries cast the
 * dataset to AtlasVectorDataSet over Envelope, String and SimpleFeature and hand it to
 * VectorDataManager, so callers are expected to check canProcess first.
 */
package com.garralin.atlas.dataset.vector.standalone.manager

import com.garralin.atlas.data.common.dataset.AtlasDataSet
import com.garralin.atlas.dataset.common.manager.FieldInfo
import com.garralin.atlas.dataset.standalone.manager.StandaloneDataSetManagerOp
import com.garralin.atlas.dataset.vector.common.AtlasVectorDataSet
import com.garralin.atlas.dataset.vector.manager.VectorDataManager
import com.garralin.atlas.dataset.vector.standalone.VectorStandaloneDataSet
import org.locationtech.jts.geom.Envelope
import org.opengis.feature.simple.SimpleFeature

class VectorStandaloneDataSetManagerOp extends StandaloneDataSetManagerOp{
  override def getDefaultVectorGeomField(atlasDataSet: AtlasDataSet[_, _, _]): String = {
    // Only the class is checked at runtime because the type arguments are erased, so a non-vector
    // dataset throws ClassCastException here.
    VectorDataManager.getDefaultVectorGeomField(atlasDataSet.asInstanceOf[AtlasVectorDataSet[Envelope, String, SimpleFeature]])
  }

  override def getVectorCrsString(atlasDataSet: AtlasDataSet[_, _, _]): String = {
    VectorDataManager.getVectorCrsString(atlasDataSet.asInstanceOf[AtlasVectorDataSet[Envelope, String, SimpleFeature]])
  }

  override def getDataFields(atlasDataSet: AtlasDataSet[_, _, _]): Array[FieldInfo] = {
    VectorDataManager.getDataFields(atlasDataSet.asInstanceOf[AtlasVectorDataSet[Envelope, String, SimpleFeature]])
  }

  override def canProcess[Q, R, T](atlasDataSet: AtlasDataSet[Q, R, T]): Boolean = {
    atlasDataSet match {
      case _:VectorStandaloneDataSet[_, _, _] => true
      case _:AtlasDataSet[_, _, _] => false
    }
  }
}
