package im.qilin.app.ui

/** `viewModel::dismissPinDraft` 的可引用类。 */
internal class DismissPinDraftRef(private val receiver: Any?) : () -> Unit {
    /**
     * Receiver is cast on every call and must be a ChatViewModel.
     */
    override fun invoke() {
        (receiver as ChatViewModel).dismissPinDraft()
    }
}
