/*
 * Link-result callback that forwards only dialog links to onOpenChat as id, title, kind and peer;
 * other link kinds are ignored.
 */
package im.qilin.app.ui

internal class DialogLinkHandler(
  private val onOpenChat: (
    String,
    String,
    String,
    String,
  ) -> Unit,
) : (ChatViewModel.OpenedLink) -> Unit {
  override fun invoke(opened: ChatViewModel.OpenedLink) {
    if (opened is ChatViewModel.OpenedLink.Dialog) {
      onOpenChat(opened.id, opened.title, opened.kind, opened.peer)
    }
  }
}
