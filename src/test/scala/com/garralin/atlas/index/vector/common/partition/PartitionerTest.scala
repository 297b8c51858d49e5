/*
 * Builds vector spatial partitioners and partition indexes and checks them against known inputs. A
 * quadtree partitioner made from 300 seeded random points must split beyond its first level, put
 * every point in exactly one partition, and come back unchanged from a round trip through its
 * serializer in memory. A grid partitioner over fixture features is checked for its partition
 * count and for the partitions each feature lands in. The quadtree and STR-tree partition indexes
 * are each filled with the same envelopes, built and then queried.
 */
package com.garralin.atlas.index.vector.common.partition

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}

import com.garralin.atlas.common.io.{MemoryStandardInput, MemoryStandardOutput}
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.vector.common.crs.GET_CRS_EPSG
import com.garralin.atlas.data.vector.geojson.GeoJsonFixture
import com.garralin.atlas.dataset.common.manager.DataManager
import com.garralin.atlas.index.common.partitionIndex.{AtlasPartitionIndexFactory, PartitionIndexType}
import com.garralin.atlas.index.vector.common.partition.partitioner.factory.SpatialVectorPartitionerFactory.PARTITION_MODE
import com.garralin.atlas.index.vector.common.partition.partitioner.impl.grid.SpatialGridTreeVectorPartitionerFactory
import com.garralin.atlas.index.vector.common.partition.partitioner.impl.quadtree.{SpatialQuadTreeVectorPartitioner, SpatialQuadTreeVectorPartitionerFactory, StandardQuadTreeSerializer}
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.{Coordinate, Envelope, Geometry, GeometryFactory}

import scala.util.Random

class PartitionerTest {
  private val gf = new GeometryFactory()
  /**
   * The fixed seed makes the 300 points, and so the tree built from them, the same on every run.
   */
  private val random = new Random(7)
  private val boundary = new Envelope(0, 100, 0, 100)
  /**
   * x stays between 0 and 20 while the boundary runs to 100, so the points crowd the left fifth of
   * the boundary and the tree has to split unevenly.
   */
  private val points: Seq[Geometry] = (0 until 300).map(_ =>
    gf.createPoint(new Coordinate(random.nextDouble() * 20, random.nextDouble() * 100)))

  @Test
  def quadTreeFromSamples(): Unit = {
    val partitioner = new SpatialQuadTreeVectorPartitionerFactory().createPartitioner(Map(PARTITION_MODE -> "quadtree"),
      GET_CRS_EPSG(4490), boundary, points.size, points, ExpectPartitionInfo(40, 0))
      .asInstanceOf[SpatialQuadTreeVectorPartitioner]
    // Above 4 means that at least one of the root's four cells was split again.
    assertTrue(partitioner.getNumPartitions > 4)
    assertTrue(points.forall(p => partitioner.findPartitionIndex(p).length == 1))

    val bytes = new ByteArrayOutputStream()
    // Writes the partitioner into a byte buffer and reads it back from the same bytes; get throws
    // if reading gives no tree.
    StandardQuadTreeSerializer.serializeSpatialStandardQuadTree(MemoryStandardOutput(bytes), partitioner)
    val copy = StandardQuadTreeSerializer.deSerializeSpatialStandardQuadTree(
      MemoryStandardInput(new ByteArrayInputStream(bytes.toByteArray))).get
    assertTrue(copy.isEqualsTo(partitioner))
    // Beyond structural equality, each point must map to the same partition ids in both trees.
    points.foreach(p => assertEquals(partitioner.findPartitionIndex(p).toSeq, copy.findPartitionIndex(p).toSeq))
  }

  @Test
  def gridAndIndexesOnLoadedFeatures(): Unit = {
    val name = AtlasDataName("partition", "grid")
    val features = GeoJsonFixture.features(GeoJsonFixture.load(name))
    val factory = new SpatialGridTreeVectorPartitionerFactory()
    // The grid's start point is the lower-left corner of the envelope given below.
    val params = Map(PARTITION_MODE -> "grid", SpatialGridTreeVectorPartitionerFactory.PARTITION_GRID_STARTPOINT -> "POINT (116 39.75)")
    assertTrue(factory.canProcess(params))
    val grid = factory.createPartitioner(params, GET_CRS_EPSG(4490), new Envelope(116.0, 116.75, 39.75, 40.25), features.size,
      Seq(), ExpectPartitionInfo(0, 0.25))
    assertEquals(6, grid.getNumPartitions)
    // One list per feature in fixture order: the fourth feature touches four partitions and is
    // assigned to each of them, and every other feature goes to one.
    assertEquals(Seq(Seq(0), Seq(0), Seq(4), Seq(0, 1, 3, 4), Seq(5)),
      features.map(f => grid.partition(f).map(_._1).toSeq.sorted))

    Seq("quadtree", "strtree").foreach(indexType => {
      // The same inserts and queries run against both index types; the type name is the assertion
      // message, so a failure shows which one broke.
      val index = AtlasPartitionIndexFactory[Envelope, String](PartitionIndexType(indexType)).createIndex
      features.foreach(f => index.insert(f.getDefaultGeometry.asInstanceOf[Geometry].getEnvelopeInternal, f.getID))
      // straddles both axes, so the quadtree keeps it in its root
      index.insert(new Envelope(-1, 1, -1, 1), "origin")
      // Queries come only after build.
      index.build()
      // subsetOf, because an index may return more entries than the ones inside the box; p1 and a1
      // must be among them.
      assertTrue(Set("p1", "a1").subsetOf(index.query(new Envelope(116.05, 116.15, 39.85, 39.95)).toSet), indexType)
      // The five fixture features plus the origin entry make 6.
      assertEquals(6, index.queryAll().size, indexType)
    })
    // Unregisters the data name used by the load above.
    DataManager.unregister(name, None)
  }
}
