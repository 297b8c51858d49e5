/*
 * Regular grid of cells cellWidth wide and cellHeight high, laid from a start point and covering a
 * boundary. Cells are numbered row by row, beginning in the corner the direction names: with
 * DIRECTION_RT the numbering starts at the bottom left and runs right, then up; DIRECTION_LT runs
 * left, then up; DIRECTION_RB right, then down; DIRECTION_LB left, then down.
 */
package com.garralin.atlas.index.vector.common.partition.partitioner.impl.grid

import org.locationtech.jts.geom.{Envelope, Point}

class GridTree(startPoint: Point, direction: Int, boundary: Envelope, cellHeight: Double, cellWidth: Double)
  extends Serializable {

  private val startX = startPoint.getX
  private val startY = startPoint.getY

  //格网覆盖范围内的行列号范围（相对于起始点）
  private val minCol = math.floor((boundary.getMinX - startX) / cellWidth).toInt
  private val maxCol = math.max(minCol, math.ceil((boundary.getMaxX - startX) / cellWidth - GridTree.EPSILON).toInt - 1)
  private val minRow = math.floor((boundary.getMinY - startY) / cellHeight).toInt
  private val maxRow = math.max(minRow, math.ceil((boundary.getMaxY - startY) / cellHeight - GridTree.EPSILON).toInt - 1)

  val numCols: Int = maxCol - minCol + 1
  val numRows: Int = maxRow - minRow + 1

  def getNumCells: Int = numCols * numRows

  def getDirection: Int = direction

  def getCellHeight: Double = cellHeight

  def getCellWidth: Double = cellWidth

  def getStartPoint: Point = startPoint

  def getBoundary: Envelope = boundary

  def getCell(cellId: Int): Envelope = {
    val (col, row) = (cellId % numCols, cellId / numCols)
    val c = if (GridTree.isLeftward(direction)) maxCol - col else minCol + col
    val r = if (GridTree.isDownward(direction)) maxRow - row else minRow + row
    new Envelope(startX + c * cellWidth, startX + (c + 1) * cellWidth, startY + r * cellHeight, startY + (r + 1) * cellHeight)
  }

  /**
   * 获取与范围相交的格网编号，范围超出格网时取边缘格网
   */
  def findCells(envelope: Envelope): Seq[Int] = {
    val fromCol = clamp(math.floor((envelope.getMinX - startX) / cellWidth).toInt, minCol, maxCol)
    val toCol = clamp(math.floor((envelope.getMaxX - startX) / cellWidth).toInt, minCol, maxCol)
    val fromRow = clamp(math.floor((envelope.getMinY - startY) / cellHeight).toInt, minRow, maxRow)
    val toRow = clamp(math.floor((envelope.getMaxY - startY) / cellHeight).toInt, minRow, maxRow)
    for (r <- fromRow to toRow; c <- fromCol to toCol) yield getCellId(c, r)
  }

  private def getCellId(c: Int, r: Int): Int = {
    val col = if (GridTree.isLeftward(direction)) maxCol - c else c - minCol
    val row = if (GridTree.isDownward(direction)) maxRow - r else r - minRow
    row * numCols + col
  }

  private def clamp(v: Int, min: Int, max: Int): Int = math.max(min, math.min(max, v))
}

object GridTree extends Serializable {
  //编号方向：右上、左上、右下、左下
  val DIRECTION_RT = 0
  val DIRECTION_LT = 1
  val DIRECTION_RB = 2
  val DIRECTION_LB = 3

  //浮点误差：边界恰好落在格网线上时不多出一行或一列
  private val EPSILON = 1e-9

  private def isLeftward(direction: Int): Boolean = direction == DIRECTION_LT || direction == DIRECTION_LB

  private def isDownward(direction: Int): Boolean = direction == DIRECTION_RB || direction == DIRECTION_LB
}
