/*
 * Receives each key and value an index walk passes, one pair at a time.
 */
package com.garralin.atlas.index.common

trait IndexKeyValueVisitor[Q, R] {
  def visitor(key: Q, obj: R): Unit
}
