/*
 * Click callback that toggles the bubble's selection only while the UI is in selection mode;
 * otherwise it does nothing.
 */
package im.qilin.app.ui

import androidx.compose.runtime.State

private class SelectToggleHandler(
  private val viewModel: ChatViewModel,
  private val item: TimelineItem,
  private val state: State<ChatUiState>,
) : () -> Unit {
  override fun invoke() {
    if (state.value.selecting) {
      viewModel.toggleSelect((item as TimelineItem.Bubble).msg.id)
    }
  }
}
