/*
 * Callback that shows one fixed toast message through the view model.
 */
package im.qilin.app.ui

internal class UnsupportedLinkToast(
  private val viewModel: ChatViewModel,
) : () -> Unit {
  override fun invoke() = viewModel.toast("无法打开链接")
}
