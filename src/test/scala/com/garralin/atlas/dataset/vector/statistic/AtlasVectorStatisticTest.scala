package com.garralin.atlas.dataset.vector.statistic

import com.garralin.atlas.common.error.VerificationException
import com.garralin.atlas.data.common.dataset.AtlasStatistic
import com.garralin.atlas.data.vector.common.wkt.WktUtils
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorStatistic.RichAtlasVectorStatistic
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AtlasVectorStatisticTest {

  @Test
  def statisticsSurviveTheEcqlCopyAndCompareAsBounds(): Unit = {
    val stat = new AtlasVectorStatistic
    val range = WktUtils.read("POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))")
    stat.setCountStat(100L)
    stat.setRangeStat("geom", range)

    val copy = new AtlasVectorStatistic
    copy.setStaticMetadata(stat.copyStatistic())
    assertNotSame(stat.getStatistic(AtlasStatistic.COUNT).get, copy.getStatistic(AtlasStatistic.COUNT).get)
    assertEquals(Some(100L), copy.getCountStat)
    assertTrue(copy.getRangeStat.get.equalsTopo(range))

    val count = copy.getStatistic(AtlasStatistic.COUNT).get
    val smaller = new AtlasVectorStatistic
    smaller.setCountStat(80L)
    assertTrue(copy.isExactStatistic(smaller.getStatistic(AtlasStatistic.COUNT).get, count, true))
    assertFalse(smaller.isExactStatistic(count, smaller.getStatistic(AtlasStatistic.COUNT).get, true))

    val inner = new AtlasVectorStatistic
    inner.setRangeStat("geom", WktUtils.read("POLYGON ((1 1, 2 1, 2 2, 1 2, 1 1))"))
    val stored = copy.getStatistic(AtlasVectorStatistic.RANGE).get
    assertTrue(copy.isExactStatistic(inner.getStatistic(AtlasVectorStatistic.RANGE).get, stored, true))
    val apart = new AtlasVectorStatistic
    apart.setRangeStat("geom", WktUtils.read("POLYGON ((20 20, 30 20, 30 30, 20 20))"))
    assertThrows(classOf[VerificationException],
      () => copy.isExactStatistic(apart.getStatistic(AtlasVectorStatistic.RANGE).get, stored, true))
  }
}
