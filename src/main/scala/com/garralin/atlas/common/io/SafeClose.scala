/*
 * Closes resources and returns any failure instead of throwing. Closing two always tries both,
 * adding the second failure as suppressed to the first; raise rethrows.
 */
package com.garralin.atlas.common.io

trait SafeClose {

  def apply(c: AutoCloseable): Option[Throwable]

  def apply(c1: AutoCloseable, c2: AutoCloseable): Option[Throwable] = {
    apply(c1) match {
      case None => apply(c2)
      case Some(e) =>
        apply(c2).foreach(e.addSuppressed)
        Some(e)
    }
  }

  def raise(c: AutoCloseable): Unit =
    apply(c).foreach(e => throw e)

  def raise(c1: AutoCloseable, c2: AutoCloseable): Unit =
    apply(c1, c2).foreach(e => throw e)
}
