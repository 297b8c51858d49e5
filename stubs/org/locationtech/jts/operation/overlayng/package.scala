/*
 * Stands in for OverlayNG.setUseArc, a member that a modified JTS adds and jts-core lacks. It is an
 * extension member in this package object, so it is in implicit scope wherever OverlayNG is used.
 */
package org.locationtech.jts.operation

import org.locationtech.jts.geom.TopologyException

package object overlayng {

  implicit class UseArcOverlayNG(overlayNG: OverlayNG) {
    /**
     * Tolerance ("arc") noding is not had here: asking for it fails, so callers that fall back on
     * failure take their snapping path instead. false keeps jts-core's own noding.
     */
    def setUseArc(useArc: Boolean): Unit = {
      if (useArc) {
        throw new TopologyException("tolerance overlay is not supported; use snapping overlay")
      }
    }
  }
}
