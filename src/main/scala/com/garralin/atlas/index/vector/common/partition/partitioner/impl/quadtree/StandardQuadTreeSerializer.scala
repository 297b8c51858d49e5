/*
 * Turns a quadtree partitioner into a little-endian byte stream and back, and uses that round trip
 * through an in-memory buffer to deep-copy it. Each tree node is written depth first: four ints
 * (maxItemsPerZone, maxLevel, level, nodeNum), then its child subtrees, then its node rectangles,
 * then its zone. Each of these sections is preceded by a 0/1 presence byte. The readers must
 * consume fields in exactly this order, because nothing in the stream marks where one field ends.
 */
package com.garralin.atlas.index.vector.common.partition.partitioner.impl.quadtree

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.ByteOrder.LITTLE_ENDIAN

import com.garralin.atlas.common.io.{MemoryStandardInput, MemoryStandardOutput, RichStandardInput, RichStandardOutput, StandardInput, StandardOutput}
import com.garralin.atlas.common.utils.CollectionUtils

import scala.collection.JavaConverters._

object StandardQuadTreeSerializer {
  /**
   * This is the initial capacity of the copy buffer, 4 MiB; ByteArrayOutputStream grows past it
   * when a tree needs more.
   */
  val cacheSize: Int = 1024 * 1024 * 4

  /**
   * 序列化并深拷贝有效的标准四叉树
   *
   * @param sqTreeVectorPartitioner 空间标准四叉树分区对象
   */
  def copy(sqTreeVectorPartitioner: SpatialQuadTreeVectorPartitioner): SpatialQuadTreeVectorPartitioner = {
    val byteArrayOutputStream = new ByteArrayOutputStream(cacheSize)
    val standardOutput = MemoryStandardOutput(byteArrayOutputStream)
    serializeSpatialStandardQuadTree(standardOutput, sqTreeVectorPartitioner)

    val byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray)
    val standardInput = MemoryStandardInput(byteArrayInputStream)
    // A partitioner with no partitions is written as a lone 0 byte, which reads back as None, so
    // get throws NoSuchElementException for it.
    deSerializeSpatialStandardQuadTree(standardInput).get
  }

  def serializeSpatialStandardQuadTree(out: StandardOutput, sqTreeVectorPartitioner: SpatialQuadTreeVectorPartitioner): Unit = {
    // The leading flag byte is 0 when no tree follows and 1 when a full tree follows.
    if (sqTreeVectorPartitioner.getNumPartitions <= 0) {
      out.write(0)
    } else {
      out.write(1)
      val quadTree = sqTreeVectorPartitioner.getQuadTree
      serializeStandardQuadTree(out, quadTree)
    }
  }

  private def serializeStandardQuadTree(out: StandardOutput,
                                        quadTree: StandardQuadTree[Int]): Unit = {
    // This is the header of every node, and the reader rebuilds the constructor arguments and node
    // count from these four values.
    out.writeInt(quadTree.getMaxItemsPerZone, LITTLE_ENDIAN)
    out.writeInt(quadTree.getMaxLevel, LITTLE_ENDIAN)
    out.writeInt(quadTree.getLevel, LITTLE_ENDIAN)
    out.writeInt(quadTree.getNodeNum, LITTLE_ENDIAN)
    //序列化子四叉树
    serializeSubStandardQuadTree(out, quadTree)
    //序列化当前节点
    serializeCurrentNodeInfo(out, quadTree)
    //序列化当前Zone
    serializeCurrentQuadRectangle(out, quadTree)
  }

  private def serializeSubStandardQuadTree(out: StandardOutput,
                                           quadTree: StandardQuadTree[Int]): Unit = {
    // Null and empty child arrays both become a 0 byte, so both read back as null.
    if (quadTree.getRegions == null || quadTree.getRegions.length == 0) {
      out.write(0)
      return
    } else {
      out.write(1)
    }
    val regions = quadTree.getRegions
    // The child count precedes the children, and each child recurses through the full node layout,
    // giving a pre-order stream.
    out.writeInt(regions.length, LITTLE_ENDIAN)
    for (i <- regions.indices) {
      serializeStandardQuadTree(out, regions(i))
    }
  }

  private def serializeCurrentNodeInfo(out: StandardOutput,
                                       quadTree: StandardQuadTree[Int]): Unit = {
    if (quadTree.getNodes.size() <= 0) {
      out.write(0)
    } else {
      out.write(1)
      val nodes = quadTree.getNodes
      out.writeInt(nodes.size(), LITTLE_ENDIAN)
      for (index <- 0 until nodes.size()) {
        val treeNode = nodes.get(index)
        // Only each node's rectangle and partition id are kept; the stored element is not written,
        // which is why the reader rebuilds nodes with the value -1.
        serializeQuadRectangle(out, treeNode.getR)
      }
    }
  }

  private def serializeCurrentQuadRectangle(out: StandardOutput,
                                            quadTree: StandardQuadTree[Int]): Unit = {
    if (quadTree.getZone == null) {
      out.write(0)
    } else {
      out.write(1)
      serializeQuadRectangle(out, quadTree.getZone)
    }
  }

  private def serializeQuadRectangle(out: StandardOutput,
                                     rectangle: QuadRectangle): Unit = {
    // Each rectangle takes 36 bytes: four 8-byte doubles and a 4-byte partition id.
    out.writeDouble(rectangle.x, LITTLE_ENDIAN)
    out.writeDouble(rectangle.y, LITTLE_ENDIAN)
    out.writeDouble(rectangle.width, LITTLE_ENDIAN)
    out.writeDouble(rectangle.height, LITTLE_ENDIAN)
    //序列化分区ID
    out.writeInt(rectangle.partitionId, LITTLE_ENDIAN)
  }

  /////////////////////////////////////////////////
  //  反序列化
  /////////////////////////////////////////////////
  def deSerializeSpatialStandardQuadTree(input: StandardInput): Option[SpatialQuadTreeVectorPartitioner] = {
    // This top-level flag is a single byte, so byte order does not matter here or in the other
    // flag reads.
    val isEmpty = input.readByte() == 0
    if (!isEmpty) {
      val standardQuadTree = deSerializeStandardQuadTree(input)
      Some(SpatialQuadTreeVectorPartitioner(standardQuadTree))
    } else {
      None
    }
  }

  private def deSerializeStandardQuadTree(input: StandardInput): StandardQuadTree[Int] = {
    val maxItemsPerZone = input.readInt(LITTLE_ENDIAN)
    val maxLevel = input.readInt(LITTLE_ENDIAN)
    val level = input.readInt(LITTLE_ENDIAN)
    val nodeNum = input.readInt(LITTLE_ENDIAN)

    // Children are read before this node's own node list and zone, mirroring the write order;
    // reordering these calls would misread the stream.
    val subStandardQuadTrees = deSerializeSubStandardQuadTree(input)

    val currentNodeInfos = deSerializeCurrentNodeInfo(input)

    val currentQuadRectangle = deSerializeCurrentQuadRectangle(input)

    // The tree is rebuilt with the saved level and limits, and nodeNum is restored by setter
    // because the constructor does not take it.
    val standardQuadTree = new StandardQuadTree[Int](currentQuadRectangle, level, maxItemsPerZone, maxLevel)
    standardQuadTree.setNodeNum(nodeNum)
    // Nodes and regions are set only when CollectionUtils.nonEmpty accepts the read array;
    // otherwise the tree keeps what its constructor gave it.
    if (CollectionUtils.nonEmpty(currentNodeInfos)) {
      standardQuadTree.setNodes(currentNodeInfos.toBuffer.asJava)
    }
    if (CollectionUtils.nonEmpty(subStandardQuadTrees)) {
      standardQuadTree.setRegions(subStandardQuadTrees.toArray)
    }

    standardQuadTree
  }

  private def deSerializeSubStandardQuadTree(input: StandardInput): Array[StandardQuadTree[Int]] = {
    val isEmpty = input.readByte(LITTLE_ENDIAN) == 0
    if (isEmpty) {
      null
    } else {
      val regionsSize = input.readInt(LITTLE_ENDIAN)
      val result = new Array[StandardQuadTree[Int]](regionsSize)
      for (i <- result.indices) {
        result(i) = deSerializeStandardQuadTree(input)
      }
      result
    }
  }

  private def deSerializeCurrentNodeInfo(input: StandardInput): Array[QuadNode[Int]] = {
    val isEmpty = input.readByte(LITTLE_ENDIAN) == 0
    if (isEmpty) {
      null
    } else {
      val nodeSize = input.readInt(LITTLE_ENDIAN)
      val result = new Array[QuadNode[Int]](nodeSize)
      for (i <- result.indices) {
        result(i) = new QuadNode[Int](deSerializeQuadRectangle(input), -1)
      }
      result
    }
  }

  private def deSerializeQuadRectangle(input: StandardInput): QuadRectangle = {
    val x = input.readDouble(LITTLE_ENDIAN)
    val y = input.readDouble(LITTLE_ENDIAN)
    val width = input.readDouble(LITTLE_ENDIAN)
    val height = input.readDouble(LITTLE_ENDIAN)
    val partitionId = input.readInt(LITTLE_ENDIAN)

    // The partition id is set after construction, since this four-argument constructor takes only
    // the geometry.
    val qr = new QuadRectangle(x, y, width, height)
    qr.partitionId = partitionId

    qr
  }

  /**
   * An absent zone comes back as null, and that null is passed straight to the StandardQuadTree
   * constructor.
   */
  private def deSerializeCurrentQuadRectangle(input: StandardInput): QuadRectangle = {
    val isEmpty = input.readByte(LITTLE_ENDIAN) == 0
    if (isEmpty) {
      null
    } else {
      deSerializeQuadRectangle(input)
    }
  }
}
