/*
 * Function object that shows the unsupported-link toast through the chat view model when it is
 * invoked.
 */
package im.qilin.app.ui

internal class UrlClickUnsupportedLinkToast(
  private val viewModel: ChatViewModel,
) : () -> Unit {
  /**
   * Same toast as UnsupportedLinkToast; used by UrlClickHandler's external branch.
   */
  override fun invoke() = viewModel.toast("无法打开链接")
}
