package im.qilin.app.ui

/** `viewModel::dismissBlock` 的可引用类。 */
private class DismissBlockRef(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        ChatViewModel::class.java,
        "dismissBlock",
        "dismissBlock()V",
        0,
    ), () -> Unit {
    /**
     * Receiver must be a ChatViewModel; the cast fails for anything else.
     */
    override fun invoke() {
        (receiver as ChatViewModel).dismissBlock()
    }
}
