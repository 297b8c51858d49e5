/*
 * Builds a regular-grid partitioner from a string parameter map and the data's boundary envelope.
 * The factory answers only when the partition mode is "grid", and it asks for the boundary but
 * never for a sample or a count. createPartitioner reads the start point, direction and cell sizes
 * through the implicit RichGridParams, which fills in defaults for any missing key. It then wraps
 * the resulting GridTree in a partitioner, adding a buffer only when one is configured.
 */
package com.garralin.atlas.index.vector.common.partition.partitioner.impl.grid

import com.garralin.atlas.data.vector.common.wkt.WktUtils
import com.garralin.atlas.index.vector.common.partition.ExpectPartitionInfo
import com.garralin.atlas.index.vector.common.partition.partitioner.SpatialVectorPartitioner
import com.garralin.atlas.index.vector.common.partition.partitioner.factory.SpatialVectorPartitionerFactory
import org.locationtech.jts.geom.{Coordinate, Envelope, GeometryFactory, Point}
import org.opengis.referencing.crs.CoordinateReferenceSystem

import scala.reflect.ClassTag

/**
 * 规则格网计算工厂
 */
class SpatialGridTreeVectorPartitionerFactory extends SpatialVectorPartitionerFactory {
  /**
   * 构建规则格网分区计算器
   *
   * @param params             分区计算参数
   * @param crs                地图参考
   * @param boundary           边界
   * @param count              要素个数
   * @param sample             抽样数据
   * @param expectPartitionInfo 期望分区信息
   * @return 分区计算器
   */
  override def createPartitioner[Q, R, T: ClassTag](params: Map[String, String],
                                                    crs: CoordinateReferenceSystem,
                                                    boundary: Envelope, count: Long,
                                                    sample: Seq[T],
                                                    expectPartitionInfo: ExpectPartitionInfo): SpatialVectorPartitioner = {
    import SpatialGridTreeVectorPartitionerFactory.RichGridParams

    // Height and width each fall back to expectCellSize on their own, so expectCellSize 0.5 with
    // only cellHigh=1 set gives cells 1 high and 0.5 wide.
    val gridTree = new GridTree(
      params.getStartPoint,
      params.getDirection,
      boundary,
      params.getGridCellHeight(expectPartitionInfo.expectCellSize),
      params.getGridCellWidth(expectPartitionInfo.expectCellSize)
    )

    if (params.contains(SpatialVectorPartitionerFactory.PARTITION_BUFFER)) {
      SpatialGridTreeVectorPartitioner(gridTree, params(SpatialVectorPartitionerFactory.PARTITION_BUFFER).toDouble)
    } else {
      SpatialGridTreeVectorPartitioner(gridTree)
    }
  }

  /**
   * 是否能处理
   *
   * @param params 参数
   * @return 能否处理
   */
  override def canProcess(params: Map[String, String]): Boolean = {
    // The mode comparison ignores case, so "GRID" also selects this factory, while a missing mode
    // key yields false.
    params.get(SpatialVectorPartitionerFactory.PARTITION_MODE)
      .exists(x => SpatialGridTreeVectorPartitionerFactory.PARTITION_MODE.equalsIgnoreCase(x))
  }

  /**
   * 是否需要抽样数据
   *
   * @return 是否需要
   */
  override def needSample: Boolean = false

  /**
   * 是否需要统计数据量
   *
   * @return 是否需要
   */
  override def needCount: Boolean = false

  /**
   * 是否需要边界
   *
   * @return 是否需要
   */
  override def needBoundary: Boolean = true
}

object SpatialGridTreeVectorPartitionerFactory {
  // 格网划分参数
  val PARTITION_GRID_STARTPOINT = "atlas.process.vector.partition.grid.start.point"
  /**
   * Read with toInt, so it must hold an integer code of the kind GridTree.DIRECTION_RT is.
   */
  val PARTITION_GRID_DIRECTION = "atlas.process.vector.partition.grid.direction"
  val PARTITION_GRID_CELLHIGH = "atlas.process.vector.partition.grid.cellHigh"
  val PARTITION_GRID_CELLWEIGHT = "atlas.process.vector.partition.grid.cellWeight"

  val PARTITION_MODE = "grid"
  /**
   * Shared factory used only to build the default start point.
   */
  val gf: GeometryFactory = new GeometryFactory()

  /**
   * Each getter returns its default when the key is absent, but a present value that cannot be
   * parsed throws rather than using the default.
   */
  implicit class RichGridParams(params: Map[String, String]) {
    def getStartPoint: Point = {
      val startPointWktOpt = params.get(PARTITION_GRID_STARTPOINT)
      var startCoordinate: Point = null
      if (startPointWktOpt.isDefined) {
        // The WKT must describe a point; any other geometry type fails the cast with
        // ClassCastException.
        startCoordinate = WktUtils.read(startPointWktOpt.get).asInstanceOf[Point]
      } else {
        // Without a configured start point the grid is anchored at the origin (0, 0).
        startCoordinate = gf.createPoint(new Coordinate(0, 0))
      }
      startCoordinate
    }

    def getDirection: Int = {
      params.get(PARTITION_GRID_DIRECTION)
        .map(_.toInt)
        .getOrElse(GridTree.DIRECTION_RT)
    }

    def getGridCellHeight(cellSize: Double): Double = {
      params.get(PARTITION_GRID_CELLHIGH)
        .map(_.toDouble)
        .getOrElse(cellSize)
    }

    /**
     * Width follows the same rule as height: a configured value wins over the expected cell size.
     */
    def getGridCellWidth(cellSize: Double): Double = {
      params.get(PARTITION_GRID_CELLWEIGHT)
        .map(_.toDouble)
        .getOrElse(cellSize)
    }
  }
}
