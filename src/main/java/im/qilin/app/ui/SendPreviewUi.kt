package im.qilin.app.ui

/** Send-preview screen state. */
data class SendPreviewUi(
  val items: List<PendingAttach> = emptyList(),
  val caption: String = "",
  val sending: Boolean = false,
  val error: String = "",
  val moreOpen: Boolean = false,
)
