/*
 * Holds one vector dataset in memory as an index, a vector schema and an array of iterators, with
 * one iterator per partition. partition() and repartitionTo() read data and leave their result in
 * tempData. They return one metadata map per resulting partition, with the same order and count as
 * tempData. Callers read the result through getTempData and drop it with clearTempData. The split
 * is by attribute-value groups, by fixed-size chunks, or by merging.
 */
package com.garralin.atlas.dataset.vector.standalone

import com.garralin.atlas.common.error.{NotFoundException, NotSupportException, ParamException}
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.common.utils.MapUtils.RichMutableMap
import com.garralin.atlas.common.`with`.WithTargetClass
import com.garralin.atlas.dataset.common.category.StandaloneDS
import com.garralin.atlas.dataset.vector.common.AtlasVectorDataSet._
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.dataset.vector.common.{AtlasVectorDataSet, AtlasVectorSchema}
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorStatistic
import com.garralin.atlas.index.common.AtlasIndex
import org.apache.commons.lang3.StringUtils
import org.json4s.{DefaultFormats, jackson}
import org.opengis.feature.simple.SimpleFeature

import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable
import scala.reflect.ClassTag

/**
 * 须考虑Feature数据多迭代器数组的形式
 */
class VectorStandaloneDataSet[Q, R, T: ClassTag](var atlasIndex: AtlasIndex[Q, R],
                                                 var schema: AtlasVectorSchema,
                                                 var data: Array[Iterator[T]]
                                                ) extends AtlasVectorStatistic with AtlasVectorDataSet[Q, R, T] with StandaloneDS with LazyLogging{
  /**
   * Result of the last partition or repartitionTo call. It stays null until one of them runs and
   * again after clearTempData.
   */
  private var tempData: Array[Iterator[T]] = _

  //清理临时数据，理论上partition和repartition是一个排他的方法
  def clearTempData():Unit ={
    tempData = null
  }

  def getTempData:Any = {
    tempData
  }

  def setAtlasIndex(atlasIndex: AtlasIndex[Q, R]): Unit ={
    this.atlasIndex = atlasIndex
  }

  def setAtlasSchema(atlasVectorSchema: AtlasVectorSchema): Unit = {
    this.schema = atlasVectorSchema
  }

  def setAtlasData(data: Array[Iterator[T]]): Unit = {
    this.data = data
  }

  override def getAtlasIndex: AtlasIndex[Q, R] = {
    atlasIndex
  }

  override def getAtlasSchema: AtlasSchema = {
    schema
  }

  override def getAtlasData: Any = {
    data
  }

  /**
   * One partition per iterator in data.
   */
  override def getPartitionNum: Int = {
    data.length
  }

  /**
   * 按照参数中的分区模式进行分区，未设置分区模式时按默认分区数重新分区
   * 默认分区数小于0时，临时数据保留原始数据
   */
  override def partition(params: Map[String, String],defaultPartitionNum:Int): Seq[Map[String, String]] = {
    // The mode comes from the params through the AtlasVectorDataSet implicits. With no mode set,
    // the dataset falls back to repartitionTo with the default count.
    params.getPartitionMode match {
      case Some(mode) if PARTITION_MODE_ATTRIBUTE == mode =>
        val attributeString = getPartitionFieldParam(params)
        val attributeNames = attributeString.split(",")
        // schema.indexOf gives -1 for an unknown field, so every missing name is collected into
        // one error before any data is read.
        val attributeIndexes = attributeNames.map(schema.indexOf)
        if (attributeIndexes.contains(-1)) {
          val msg = "数据集中不包含设置字段:" + attributeIndexes.zip(attributeNames).filter(_._1 == -1).map(_._2).mkString(",")
          throw NotFoundException(msg)
        }
        // A chunk size of 0 keeps each attribute group as a single partition.
        partitionByFieldAndNumber(attributeString, attributeIndexes, 0,PARTITION_MODE_ATTRIBUTE, defaultPartitionNum)
      case Some(mode) if PARTITION_MODE_NUMBER == mode =>
        // Here the number is a chunk size, not a partition count. It is the most elements each
        // produced partition may hold.
        val numOfPartition = getPartitionNumberParam(params)
        if (numOfPartition <= 0) {
          throw ParamException("按照数量分区模式参数值必须大于0!")
        }
        // A single Accounter is shared across all source partitions, so a chunk can hold elements
        // from two of them. For example, sources of 3 and 2 elements with a size of 2 give chunks
        // [a1,a2], [a3,b1] and [b2].
        val dataBuffer = mutable.Buffer[Iterator[T]]()
        val accounter = Accounter(0, dataBuffer,mutable.Buffer[T]())
        val rawData = mutable.Buffer[Iterator[T]]()
        data.indices.foreach(i => {
          // toArray uses up the iterator held in data. Any later use of data must rely on what
          // tempData holds.
          val dArray = data(i).toArray
          if (defaultPartitionNum < 0)
          {
            rawData.append(dArray.iterator)
          }
          partitionByNumber(numOfPartition, dArray.iterator, accounter)
        })
        if (defaultPartitionNum >= 0) {
          // The last, partly filled chunk is only flushed here, because partitionByNumber flushes
          // a chunk only when the next element arrives.
          if (accounter.elementIndex > 0) {
            dataBuffer.append(accounter.subDataBuffer.iterator)
          }
          tempData = dataBuffer.toArray
        }
        else {
          // With a negative default count, tempData gets fresh iterators over the arrays made
          // above, so the original records are kept.
          tempData = rawData.toArray
        }

        tempData.indices.map(key => {
          Map[String, String](
            DATASET_PARTITION_ID -> key.toString,
            DATASET_PARTITION_MODE -> PARTITION_MODE_NUMBER
          )
        })
      case Some(mode) if PARTITION_MODE_ATTRIBUTE_NUMBER == mode =>
        val attributeString = getPartitionFieldParam(params)
        val attributeNames = attributeString.split(",")
        val attributeIndexes = attributeNames.map(schema.indexOf)
        // An absent number becomes 0, which keeps one partition per attribute group.
        val numOfPartition = params.getPartitionNumberParam.getOrElse(0)
        if (attributeIndexes.contains(-1)) {
          val msg = "数据集中不包含设置字段:" + attributeIndexes.zip(attributeNames).filter(_._1 == -1).map(_._2).mkString(",")
          throw NotFoundException(msg)
        }
        partitionByFieldAndNumber(attributeString, attributeIndexes, numOfPartition,PARTITION_MODE_ATTRIBUTE_NUMBER, defaultPartitionNum)
      case None =>
        repartitionTo(defaultPartitionNum)
      case Some(pm) =>
        throw NotSupportException(s"不支持当前的类型:${pm}")
    }
  }

  /**
   * 按照字段和数量分区
   */
  private def partitionByFieldAndNumber(attributeString: String,
                                        attributeIndexes: Array[Int],
                                        numOfPartition: Int,
                                        partitionMode:String,
                                        defaultPartitionNum:Int): Seq[Map[String, String]] = {
    // data is handed to the function typed as SimpleFeature iterators. The reverse casts below
    // return the results to T.
    WithTargetClass[Array[Iterator[SimpleFeature]]].apply(data, (simpleFeatureIterators: Array[Iterator[SimpleFeature]]) => {
      implicit val formats = DefaultFormats
      val map = scala.collection.mutable.Map[String, mutable.Buffer[SimpleFeature]]()
      val rData = new ArrayBuffer[Iterator[SimpleFeature]]()
      simpleFeatureIterators.indices.foreach(i => {
        var iterator = simpleFeatureIterators(i)
        // Each iterator is turned into an array so that the grouping loop and rData each get their
        // own iterator over the same elements.
        if (defaultPartitionNum < 0) {
          val rIterator = iterator.toArray
          iterator =  rIterator.iterator
          rData.append(rIterator.iterator)
        }

        while (iterator.hasNext) {
          val sf = iterator.next()
          val values = attributeIndexes.map(x => sf.getAttribute(x))
          // The group key is the JSON array of the chosen attribute values. For example, values
          // "A" and 3 give the key ["A",3], so two features share a group only when every chosen
          // value serializes the same.
          val key = jackson.Serialization.write(values)
          val buffer = map.computeIfAbsent(key, x => {
            mutable.Buffer[SimpleFeature]()
          }).get
          buffer.append(sf)
        }
      })

      // Groups come out in the hash order of the mutable map, not in the order they first
      // appeared.
      val keyIterator = map.keysIterator
      val data = mutable.Buffer[Iterator[SimpleFeature]]()
      val resultParams = mutable.Buffer[Map[String, String]]()
      var dataIndex = 0
      while (keyIterator.hasNext) {
        val keyString = keyIterator.next()
        val dataIterator = map(keyString).toIterator
        val iteratorBuffer = partitionByNumber(numOfPartition, dataIterator.asInstanceOf[Iterator[T]])
        for (iIndex <- iteratorBuffer.indices) {
          data.append(iteratorBuffer(iIndex).asInstanceOf[Iterator[SimpleFeature]])
          // DATASET_PARTITION_ID is the group number, shared by every chunk of that group.
          // DATASET_PARTITION_KEY_INDEX tells the chunks of one group apart. With size 2 and a
          // group of 5, the ids are 0,0,0 and the key indexes are 0,1,2.
          resultParams.append(Map[String, String](
            DATASET_PARTITION_MODE -> partitionMode,
            PARTITION_MODE_ATTRIBUTE -> attributeString,
            DATASET_PARTITION_KEY -> keyString,
            DATASET_PARTITION_ID -> dataIndex.toString,
            DATASET_PARTITION_KEY_INDEX -> iIndex.toString
          ))
        }
        dataIndex = dataIndex + 1
      }
      if (defaultPartitionNum >= 0)
        tempData = data.toArray.asInstanceOf[Array[Iterator[T]]]
      else
        tempData = rData.toArray.asInstanceOf[Array[Iterator[T]]]
      resultParams
    })
  }

  /**
   * 按照数量分区
   */
  private def partitionByNumber(numOfPartition: Int, iterator: Iterator[T]): mutable.Buffer[Iterator[T]] = {
    // A size of zero or less means no splitting: the whole iterator becomes one partition.
    if (numOfPartition <= 0) {
      return Array(iterator).toBuffer
    }
    val dataBuffer = mutable.Buffer[Iterator[T]]()
    val accounter = Accounter(0, dataBuffer, mutable.Buffer[T]())
    partitionByNumber(numOfPartition, iterator, accounter)
    // Flushes the trailing chunk, which is smaller than numOfPartition.
    if (accounter.elementIndex > 0) {
      dataBuffer.append(accounter.subDataBuffer.iterator)
    }
    dataBuffer
  }

  /**
   * Fills the accounter's current chunk. When it already holds numOfPartition elements, the chunk
   * is moved into dataBuffer before the next element starts a new one. The caller must flush what
   * is left.
   */
  private def partitionByNumber(numOfPartition: Int, iterator: Iterator[T], accounter: Accounter): Unit = {
    while (iterator.hasNext) {
      val sf = iterator.next()
      if (accounter.elementIndex == numOfPartition) {
        accounter.elementIndex = 0
        accounter.dataBuffer.append(accounter.subDataBuffer.iterator)
        accounter.subDataBuffer = mutable.Buffer[T]()
      }
      accounter.subDataBuffer.append(sf)
      accounter.elementIndex = accounter.elementIndex + 1
    }
  }

  /**
   * elementIndex counts the elements in subDataBuffer. dataBuffer collects finished chunks. The
   * class is an inner class, so it is tied to this instance's T.
   */
  case class Accounter(var elementIndex: Int, dataBuffer: mutable.Buffer[Iterator[T]], var subDataBuffer: mutable.Buffer[T])

  private def getPartitionFieldParam(params: Map[String, String]): String = {
    val partitionParams = params.getPartitionFieldParam
    // A field list that is present but empty is treated the same as a missing one.
    if (partitionParams.nonEmpty && StringUtils.isNotEmpty(partitionParams.get)) {
      partitionParams.get
    }
    else {
      throw NotFoundException(s"不能发现按照字段数据划分参数:${DATASET_PARTITION_FIELD_PARAM}")
    }
  }

  /**
   * Only presence is checked here. The caller in number mode rejects values of zero or less.
   */
  private def getPartitionNumberParam(params: Map[String, String]): Int = {
    val partitionParams = params.getPartitionNumberParam
    if (partitionParams.nonEmpty) {
      partitionParams.get
    }
    else
    {
      throw NotFoundException(s"不能发现按照数量划分参数:${DATASET_PARTITION_NUMBER_PARAM}")
    }
  }

  /**
   * 重新分区,仅支持合为一个分区或保持原有分区
   */
  override def repartitionTo(partitionNum: Int): Seq[Map[String, String]] = {
    if (partitionNum == 1) //合为一个分区
    {
      // The iterators are joined lazily with ++, so nothing is read until tempData is consumed.
      tempData = Array(data.reduce(_ ++ _))
    }
    else if (partitionNum < 1) {
      // Zero or negative counts keep the existing partitions. tempData then points to the same
      // array as data.
      tempData = data
    }
    else {
      throw NotSupportException("不支持大于1的分区参数!")
    }
    // These maps carry only the partition id, with no mode or key.
    tempData.indices.map(key => {
      Map[String, String](
        DATASET_PARTITION_ID -> key.toString
      )
    })
  }

  /**
   * 设置元数据
   */
  override def setAtlasSchema(atlasSchema: AtlasSchema): Unit = {
    // The schema is stored only through its AtlasVectorSchema form, because the field has that
    // type.
    WithTargetClass[AtlasVectorSchema].apply(atlasSchema, (avSchema: AtlasVectorSchema) => {
      schema = avSchema
    })
  }

  /**
   * 获取数据名称
   */
  override def getDataName: AtlasDataName = {
    getAtlasSchema.getDataName
  }

  /**
   * 设置数据名称
   */
  override def setDataName(dn: AtlasDataName): Unit = {
    // The name is set on the schema object itself, so every holder of that schema sees the change.
    getAtlasSchema.setDataName(dn)
  }
}

object VectorStandaloneDataSet extends Serializable {
  /**
   * Builds a dataset with the ClassTag of T that the class needs.
   */
  def apply[Q, R, T: ClassTag](atlasIndex: AtlasIndex[Q, R],
                               atlasSchema: AtlasVectorSchema,
                               data: Array[Iterator[T]]
                              ): VectorStandaloneDataSet[Q, R, T] = new VectorStandaloneDataSet[Q, R, T](atlasIndex, atlasSchema, data)
}
