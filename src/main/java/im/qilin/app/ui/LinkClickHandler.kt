/*
 * Click callback for a link bubble: in selection mode it toggles the message's selection,
 * otherwise it asks the view model to open the message's link.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.State

internal class LinkClickHandler(
  private val viewModel: ChatViewModel,
  private val item: TimelineItem,
  private val state: State<ChatUiState>,
  private val onOpenChat: (
    String,
    String,
    String,
    String,
  ) -> Unit,
  private val context: Context,
) : () -> Unit {
  override fun invoke() {
    // The state is read at click time, so a mode change after construction is still honored.
    if (state.value.selecting) {
      viewModel.toggleSelect((item as TimelineItem.Bubble).msg.id)
    } else {
      // OpenedLinkHandler sends dialog results to onOpenChat and external ones to
      // openExternalLink.
      viewModel.openLink(
        (item as TimelineItem.Bubble).msg,
        OpenedLinkHandler(onOpenChat, context, viewModel),
      )
    }
  }
}
