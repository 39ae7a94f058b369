/*
 * Handles a tapped URL inside a bubble by trying three outcomes in order, where the first match
 * wins.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.State
import im.qilin.app.data.ChatroomWire

internal class UrlClickHandler(
  private val viewModel: ChatViewModel,
  private val item: TimelineItem,
  private val context: Context,
  private val state: State<ChatUiState>,
  private val onOpenChat: (
    String,
    String,
    String,
    String,
  ) -> Unit,
) : (String) -> Unit {
  override fun invoke(url: String) {
    when {
      // In selection mode the tap only toggles selection and opens nothing.
      state.value.selecting -> {
        viewModel.toggleSelect((item as TimelineItem.Bubble).msg.id)
      }

      // The link opens through the view model only when linkGroupId is a room JID and the tapped
      // url equals linkUrl exactly. Any other URL, even in the same bubble, falls through to the
      // external opener.
      ChatroomWire.isRoomJid((item as TimelineItem.Bubble).msg.linkGroupId) && url == (item as TimelineItem.Bubble).msg.linkUrl -> {
        viewModel.openLink(
          (item as TimelineItem.Bubble).msg,
          DialogLinkHandler(onOpenChat),
        )
      }

      else -> openExternalLink(
        context,
        url,
        UrlClickUnsupportedLinkToast(viewModel),
      )
    }
  }
}
