/*
 * Click callback that opens comments for one bubble's message and album; item must be a
 * TimelineItem.Bubble.
 */
package im.qilin.app.ui

private class CommentsOpener(
  private val viewModel: ChatViewModel,
  private val item: TimelineItem,
) : () -> Unit {
  override fun invoke() =
    viewModel.openComments(
      (item as TimelineItem.Bubble).msg,
      (item as TimelineItem.Bubble).album,
    )
}
