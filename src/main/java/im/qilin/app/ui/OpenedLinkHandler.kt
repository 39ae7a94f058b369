/*
 * Dispatches an opened link by its kind. Dialog links go to onOpenChat with id, title, kind and
 * peer. External links go to openExternalLink, together with a callback that shows a toast through
 * the view model.
 */
package im.qilin.app.ui

import android.content.Context

internal class OpenedLinkHandler(
  private val onOpenChat: (
    String,
    String,
    String,
    String,
  ) -> Unit,
  private val context: Context,
  private val viewModel: ChatViewModel,
) : (ChatViewModel.OpenedLink) -> Unit {
  override fun invoke(opened: ChatViewModel.OpenedLink) {
    when (opened) {
      is ChatViewModel.OpenedLink.Dialog ->
        onOpenChat(opened.id, opened.title, opened.kind, opened.peer)

      is ChatViewModel.OpenedLink.External ->
        openExternalLink(
          context,
          opened.url,
          UnsupportedLinkToast(viewModel),
        )
    }
  }
}
