package im.qilin.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

private class MenuOpener(
  private val rowBounds: MutableMap<String, Rect>,
  private val item: TimelineItem,
  private val viewModel: ChatViewModel,
  private val overlayTop: MutableFloatState,
  private val menuAnchor: MutableState<Rect?>,
) : () -> Unit {
  override fun invoke() {
    // Anchor the menu to the pressed bubble. Row bounds are root-local, so
    // shift up by the overlay's top to get overlay space.
    menuAnchor.value =
      rowBounds[(item as TimelineItem.Bubble).msg.id]
        ?.translate(0f, -overlayTop.floatValue)
    // With no recorded bounds the anchor is null, but openMenu still runs; e.g. top 500 with
    // overlayTop 80 gives 420.
    viewModel.openMenu((item as TimelineItem.Bubble).msg)
  }
}
