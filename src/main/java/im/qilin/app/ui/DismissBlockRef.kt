package im.qilin.app.ui

/** `viewModel::dismissBlock` 的可引用类。 */
internal class DismissBlockRef(private val receiver: Any?) : () -> Unit {
    /**
     * Receiver must be a ChatViewModel; the cast fails for anything else.
     */
    override fun invoke() {
        (receiver as ChatViewModel).dismissBlock()
    }
}
