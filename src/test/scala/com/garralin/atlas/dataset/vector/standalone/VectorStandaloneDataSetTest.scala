/*
 * Loads one GeoJSON fixture of five features, p1 to p3 and a1 to a2, several times under one data
 * name and checks how the standalone vector data set splits it: by the "kind" attribute, by a
 * count of features, with a second argument of 1 or 0, and merged into a single partition. Every
 * check reads the result back through the helper below. A second test covers removing a count
 * statistic and merging result metadata.
 */
package com.garralin.atlas.dataset.vector.standalone

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.vector.geojson.GeoJsonFixture
import com.garralin.atlas.dataset.common.manager.DataManager
import com.garralin.atlas.dataset.vector.common.AtlasVectorDataSet._
import com.garralin.atlas.dataset.vector.statistic.{AtlasVectorResultMetadata, AtlasVectorStatistic}
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorStatistic.RichAtlasVectorStatistic
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse}
import org.junit.jupiter.api.Test
import org.opengis.feature.simple.SimpleFeature

class VectorStandaloneDataSetTest {

  /**
   * Takes the data set's temporary data as one feature iterator per partition and lists each
   * partition's feature ids in order; reading them consumes the iterators.
   */
  private def partitions(dataSet: VectorStandaloneDataSet[_, _, SimpleFeature]): Seq[Seq[String]] =
    dataSet.getTempData.asInstanceOf[Array[Iterator[SimpleFeature]]].map(_.map(_.getID).toSeq).toSeq

  @Test
  def repartition(): Unit = {
    val name = AtlasDataName("partition", "layer")
    val byField = GeoJsonFixture.load(name, Map("p" -> "field"))
    val fieldParams = byField.partition(Map(DATASET_PARTITION_MODE -> PARTITION_MODE_ATTRIBUTE,
      DATASET_PARTITION_FIELD_PARAM -> "kind"), 1)
    assertEquals(Set("[\"point\"]", "[\"area\"]"), fieldParams.map(_(DATASET_PARTITION_KEY)).toSet)
    // Compared as a set because only the grouping is fixed, not the order of the groups; within a
    // group the fixture's order is kept.
    assertEquals(Set(Seq("p1", "p2", "p3"), Seq("a1", "a2")), partitions(byField).toSet)

    val byNumber = GeoJsonFixture.load(name, Map("p" -> "number"))
    byNumber.partition(Map(DATASET_PARTITION_MODE -> PARTITION_MODE_NUMBER, DATASET_PARTITION_NUMBER_PARAM -> "2"), 1)
    // With "2", the five features in fixture order are cut into runs of two, so the last partition
    // holds only a2; the order of the partitions matters here, so the sequences are compared as
    // they are.
    assertEquals(Seq(Seq("p1", "p2"), Seq("p3", "a1"), Seq("a2")), partitions(byNumber))

    // a default count of zero partitions as well
    val fieldZero = GeoJsonFixture.load(name, Map("p" -> "field0"))
    fieldZero.partition(Map(DATASET_PARTITION_MODE -> PARTITION_MODE_ATTRIBUTE, DATASET_PARTITION_FIELD_PARAM -> "kind"), 0)
    assertEquals(Set(Seq("p1", "p2", "p3"), Seq("a1", "a2")), partitions(fieldZero).toSet)
    val numberZero = GeoJsonFixture.load(name, Map("p" -> "number0"))
    numberZero.partition(Map(DATASET_PARTITION_MODE -> PARTITION_MODE_NUMBER, DATASET_PARTITION_NUMBER_PARAM -> "2"), 0)
    assertEquals(Seq(Seq("p1", "p2"), Seq("p3", "a1"), Seq("a2")), partitions(numberZero))

    val merged = GeoJsonFixture.load(name, Map("p" -> "merge"))
    // The returned collection has one element, and the single partition holds all five ids in
    // fixture order.
    assertEquals(1, merged.repartitionTo(1).size)
    assertEquals(Seq(Seq("p1", "p2", "p3", "a1", "a2")), partitions(merged))
    DataManager.unregister(name, None)
  }

  @Test
  def statistics(): Unit = {
    val statistic = new AtlasVectorStatistic()
    statistic.setCountStat(5)
    statistic.removeCountStat()
    // Removing the stat leaves it unset, so it reads as None rather than as 5 or 0.
    assertEquals(None, statistic.getCountStat)
    // the empty metadata of a result that cannot be merged makes the merge unmergeable too
    val merged = AtlasVectorResultMetadata.getInitMetadata.merge(AtlasVectorResultMetadata.getEmptyMetadata)
    assertFalse(merged.asInstanceOf[AtlasVectorResultMetadata].canMerge)
  }
}
