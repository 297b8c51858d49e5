/*
 * Receives each value an index query finds, one at a time.
 */
package com.garralin.atlas.index.common

trait IndexVisitor[R] {
  def visitor(obj: R): Unit
}
