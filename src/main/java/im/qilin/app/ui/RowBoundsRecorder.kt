/*
 * Layout callback that stores the bubble's bounds in root coordinates under its message id,
 * replacing any earlier entry each time it runs.
 */
package im.qilin.app.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

private class RowBoundsRecorder(
  private val rowBounds: MutableMap<String, Rect>,
  private val item: TimelineItem,
) : (LayoutCoordinates) -> Unit {
  override fun invoke(coords: LayoutCoordinates) {
    rowBounds[(item as TimelineItem.Bubble).msg.id] = coords.boundsInRoot()
  }
}
