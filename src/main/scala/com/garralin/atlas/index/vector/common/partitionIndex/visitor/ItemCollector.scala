/*
 * Collects every envelope-keyed entry an index traversal hands to visitor into an in-memory
 * buffer, in visiting order, for later iteration through getTotalElement.
 */
package com.garralin.atlas.index.vector.common.partitionIndex.visitor

import com.garralin.atlas.index.common.IndexKeyValueVisitor
import org.locationtech.jts.geom.Envelope

import scala.collection.mutable

class ItemCollector[T] extends IndexKeyValueVisitor[Envelope, T] {

  /**
   * Entries are kept as given, so duplicates survive.
   */
  private val buffer: mutable.Buffer[(Envelope, T)] = mutable.Buffer()

  override def visitor(key: Envelope, obj: T): Unit = {
    buffer.append((key, obj))
  }

  def getTotalElement: Iterator[(Envelope, T)] = buffer.iterator
}

object ItemCollector extends Serializable {
  def apply[T](): ItemCollector[T] = new ItemCollector[T]()
}
