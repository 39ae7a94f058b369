package im.qilin.app.ui

/** `viewModel::dismissPinDraft` 的可引用类。 */
private class DismissPinDraftRef(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        ChatViewModel::class.java,
        "dismissPinDraft",
        "dismissPinDraft()V",
        0,
    ), () -> Unit {
    /**
     * Receiver is cast on every call and must be a ChatViewModel.
     */
    override fun invoke() {
        (receiver as ChatViewModel).dismissPinDraft()
    }
}
