/*
 * Opens the failure menu for one bubble's message id; item must be a TimelineItem.Bubble.
 */
package im.qilin.app.ui

internal class FailMenuOpener(
  private val viewModel: ChatViewModel,
  private val item: TimelineItem,
) : () -> Unit {
  override fun invoke() = viewModel.openFailMenu((item as TimelineItem.Bubble).msg.id)
}
