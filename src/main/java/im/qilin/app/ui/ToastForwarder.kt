/*
 * Passes any given text straight to the view model's toast.
 */
package im.qilin.app.ui

private class ToastForwarder(
  private val viewModel: ChatViewModel,
) : (String) -> Unit {
  override fun invoke(text: String) = viewModel.toast(text)
}
