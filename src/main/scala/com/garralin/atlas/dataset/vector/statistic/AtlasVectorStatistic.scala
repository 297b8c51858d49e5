/*
 * Keeps a dataset's statistics as a map from a statistic key to a GeoTools Filter: a count is
 * stored as an equality filter whose literal is the number, and a spatial range as a spatial
 * equality filter whose literal is a geometry. isExactStatistic reduces a new filter and the
 * stored filter for the same key through AtlasFilter into a kind and a value, then compares them
 * as upper or lower bounds. ceilIsExactStatistic fixes the policy per key. The companion object
 * copies the map by rebuilding every filter from its ECQL text. Its implicit class gives typed
 * access to the count and range entries.
 */
package com.garralin.atlas.dataset.vector.statistic

import java.util

import com.garralin.atlas.common.error.{NotFoundException, VerificationException}
import com.garralin.atlas.data.common.dataset.AtlasStatistic
import com.garralin.atlas.data.vector.common.wkt.WktUtils
import com.garralin.atlas.dataset.common.statistic.AbstractAtlasStatistic
import com.garralin.atlas.filter.{AtlasFilter, StatisticFilter}
import org.apache.commons.lang3.StringUtils
import org.geotools.filter.spatial.{ContainsImpl, EqualsImpl}
import org.geotools.filter.text.ecql.ECQL
import org.geotools.filter.{AttributeExpressionImpl, LiteralExpressionImpl}
import org.locationtech.geomesa.filter.expression.FastPropertyIsEqualTo.FastIsEqualTo
import org.locationtech.jts.geom.{Geometry, GeometryFactory}
import org.opengis.filter.spatial.BinarySpatialOperator
import org.opengis.filter.{BinaryComparisonOperator, Filter}

/**
 * 矢量统计metadata，用来描述当前数据集统计信息
 *
 */
class AtlasVectorStatistic extends AbstractAtlasStatistic{
  //TODO range应该是自己的独特类型，而不是通用类型的geometry
  private var metadata: util.Map[String, Filter] = new util.HashMap[String, Filter]()

  def getStatisticMetadata: util.Map[String, Filter] = {
    metadata
  }

  /**
   * Only the map reference is replaced, so later puts and removes change the caller's map.
   */
  def setStatisticMetadata(metadata: util.Map[String, Filter]): Unit = {
    this.metadata = metadata
  }

  /**
   * The containsKey check only separates absent keys; a key explicitly mapped to null yields
   * Some(null), not None.
   */
  override def getStatistic(key: String): Option[Filter] = {
    if(metadata.containsKey(key)) {
      Some(metadata.get(key))
    } else {
      None
    }
  }

  /**
   * Any earlier filter under the key is overwritten, and the filter passed in is returned
   * unchanged.
   */
  override def putStatistic(key: String, filter: Filter): Filter = {
    metadata.put(key, filter)
    filter
  }

  /**
   * 比较新旧比较类或空间类过滤器，获取对应的精确性
   *
   * @param newFilter    新的过滤器
   * @param originFilter 已有的过滤器
   * @param ceilFlag     是否设置最大值
   */
  override def isExactStatistic(newFilter: Filter, originFilter: Filter, ceilFlag: Boolean): Boolean = {
    newFilter match {
      // originFilter is cast to the same operator family as newFilter. Both values are compared as
      // doubles parsed from toString, so a non-numeric value throws NumberFormatException.
      case filter: BinaryComparisonOperator =>
        val newFilterExpression = AtlasFilter.simplifyFilter(filter)
        val originFilterExpression = AtlasFilter.simplifyFilter(originFilter.asInstanceOf[BinaryComparisonOperator])
        // With ceilFlag set, only EQUALS, LESS_THAN and LESS_THAN_OR_EQUAL_TO count as an upper
        // bound; a new filter of any other kind gives false.
        if (ceilFlag) {
          if (newFilterExpression.statisticFilter == StatisticFilter.EQUALS
            || newFilterExpression.statisticFilter == StatisticFilter.LESS_THAN
            || newFilterExpression.statisticFilter == StatisticFilter.LESS_THAN_OR_EQUAL_TO) {
            if (originFilterExpression.statisticFilter == StatisticFilter.EQUALS
              || originFilterExpression.statisticFilter == StatisticFilter.LESS_THAN
              || originFilterExpression.statisticFilter == StatisticFilter.LESS_THAN_OR_EQUAL_TO) {
              // Example: stored LESS_THAN 100 and new EQUALS 120 gives false; new EQUALS 80 gives
              // true, and so do equal values.
              if (originFilterExpression.value.toString.toDouble < newFilterExpression.value.toString.toDouble) {
                false
              } else {
                true
              }
            } else {
              // A stored filter that is not an upper bound, e.g. GREATER_THAN, gives true whatever
              // the values.
              true
            }
          } else {
            false
          }
        } else {
          // Mirror case for lower bounds. Example: stored GREATER_THAN 10 and new EQUALS 5 gives
          // false, since 10 > 5.
          if (newFilterExpression.statisticFilter == StatisticFilter.EQUALS
            || newFilterExpression.statisticFilter == StatisticFilter.GREATER_THAN
            || newFilterExpression.statisticFilter == StatisticFilter.GREATER_THAN_OR_EQUAL_TO) {
            if (originFilterExpression.statisticFilter == StatisticFilter.EQUALS
              || originFilterExpression.statisticFilter == StatisticFilter.GREATER_THAN
              || originFilterExpression.statisticFilter == StatisticFilter.GREATER_THAN_OR_EQUAL_TO) {
              if (originFilterExpression.value.toString.toDouble > newFilterExpression.value.toString.toDouble) {
                false
              } else {
                true
              }
            } else {
              true
            }
          } else {
            false
          }
        }
      // Spatial filters use only EQUALS and LESS_THAN for the ceiling and EQUALS and GREATER_THAN
      // for the floor; there are no or-equal kinds here.
      case filter: BinarySpatialOperator =>
        val newFilterExpression = AtlasFilter.bboxSimplifyFilter(filter)
        val originFilterExpression = AtlasFilter.bboxSimplifyFilter(originFilter.asInstanceOf[BinarySpatialOperator])
        if (ceilFlag) {
          if (newFilterExpression.statisticFilter == StatisticFilter.EQUALS
            || newFilterExpression.statisticFilter == StatisticFilter.LESS_THAN) {
            if (originFilterExpression.statisticFilter == StatisticFilter.EQUALS
              || originFilterExpression.statisticFilter == StatisticFilter.LESS_THAN) {
              val originGeometry = originFilterExpression.value.asInstanceOf[Geometry]
              val newGeometry = newFilterExpression.value.asInstanceOf[Geometry]
              // The stored geometry containing the new one gives true, and the new one containing
              // it gives false. Equal geometries contain each other, so this first branch makes
              // them true. Overlapping or disjoint extents throw VerificationException with both
              // WKT strings.
              if(originGeometry.contains(newGeometry)) {
                true
              } else if(newGeometry.contains(originGeometry)){
                false
              }else{
                val msg = s"输入的空间范围${WktUtils.write(newFilterExpression.value.asInstanceOf[Geometry])}与已有空间范围${WktUtils.write(originFilterExpression.value.asInstanceOf[Geometry])}必须互相包含!"
                throw VerificationException(msg)
              }
            } else {
              true
            }
          } else {
            false
          }
        } else {
          if (newFilterExpression.statisticFilter == StatisticFilter.EQUALS
            || newFilterExpression.statisticFilter == StatisticFilter.GREATER_THAN) {
            if (originFilterExpression.statisticFilter == StatisticFilter.EQUALS
              || originFilterExpression.statisticFilter == StatisticFilter.GREATER_THAN) {
              val originGeometry = originFilterExpression.value.asInstanceOf[Geometry]
              val newGeometry = newFilterExpression.value.asInstanceOf[Geometry]
              // The floor reverses the result: the stored geometry containing the new one gives
              // false. Because this test runs first, equal geometries also give false here.
              if(originGeometry.contains(newGeometry)) {
                false
              } else if(newGeometry.contains(originGeometry)){
                true
              }else{
                val msg = s"输入的空间范围${WktUtils.write(newFilterExpression.value.asInstanceOf[Geometry])}与已有空间范围${WktUtils.write(originFilterExpression.value.asInstanceOf[Geometry])}必须互相包含!"
                throw VerificationException(msg)
              }
            } else {
              true
            }
          } else {
            false
          }
        }
    }
  }

  /**
   * 上限值是否为精确值
   *
   * @param key 统计键
   */
  override def ceilIsExactStatistic(key: String): Boolean = {
    // Only the count and range keys have a policy, and both treat the upper bound as exact; any
    // other key throws NotFoundException.
    key match {
      case AtlasStatistic.COUNT => {
        true
      }
      case AtlasVectorStatistic.RANGE =>{
        true
      }
      case _ => {
        val msg = s"必须为当前键 $key 配置比较策略!"
        throw NotFoundException(msg)
      }
    }
  }

  /**
   * Returns a new map whose filters are rebuilt, not the instances held here.
   */
  def copyStatistic(): util.Map[String,Filter] = {
    AtlasVectorStatistic.copy(metadata)
  }
}

object AtlasVectorStatistic {
  val RANGE: String = "atlas.statistic.range"

  /**
   * Null or empty input yields an empty HashMap. Otherwise each filter is written to ECQL and
   * parsed back into a new instance.
   */
  def copy(metadata: util.Map[String,Filter]): util.Map[String,Filter] = {
    val nMetadata = new util.HashMap[String,Filter]()
    if(metadata != null && !metadata.isEmpty) {
      metadata.forEach((k, v) => {
        val cqlString = ECQL.toCQL(v)
        // Such filters are replaced by a fixed Contains on attribute "shape" with an empty
        // 2-dimensional geometry, whatever the original operator or attribute name was.
        if(StringUtils.contains(cqlString, "POLYGON EMPTY")) {
          //含空多边形的过滤器直接构造，不经过ECQL解析
          val f = new ContainsImpl(new AttributeExpressionImpl("shape"), new LiteralExpressionImpl(new GeometryFactory().createEmpty(2)))
          nMetadata.put(k, f)
        }else {
          nMetadata.put(k, ECQL.toFilter(cqlString))
        }

      })
    }
    nMetadata
  }

  implicit class RichAtlasVectorStatistic(vectorStatistic: AtlasVectorStatistic) {
    def getCountStat: Option[Long] = {
      // None when no count entry exists; otherwise the simplified value is parsed with toLong.
      vectorStatistic.getStatistic(AtlasStatistic.COUNT).map(filter => AtlasFilter.simplifyFilter(filter.asInstanceOf[BinaryComparisonOperator]).value.toString.toLong)
    }

    def getRangeStat: Option[Geometry] = {
      vectorStatistic.getStatistic(AtlasVectorStatistic.RANGE).map(filter => AtlasFilter.bboxSimplifyFilter(filter.asInstanceOf[BinarySpatialOperator]).value.asInstanceOf[Geometry])
    }

    def setCountStat(long: Long):Unit = {
      // The entry is keyed by COUNT, while the filter's attribute is COUNT_KEY; the Long is boxed
      // for the literal.
      vectorStatistic.putStatistic(AtlasStatistic.COUNT, new FastIsEqualTo(new AttributeExpressionImpl(AtlasStatistic.COUNT_KEY), new LiteralExpressionImpl(Long.box(long))))
    }

    def setRangeStat(geomField: String, geometry: Geometry): Unit = {
      // geomField becomes the attribute name of the stored range filter, and the geometry is kept
      // as its literal.
      vectorStatistic.putStatistic(AtlasVectorStatistic.RANGE, new EqualsImpl(new AttributeExpressionImpl(geomField), new LiteralExpressionImpl(geometry)))
    }

    def removeCountStat(): Unit = {
      // This acts on the live map, so every holder of that map sees the removal.
      vectorStatistic.getStatisticMetadata.remove(AtlasStatistic.COUNT)
    }
  }
}
