package im.qilin.app.ui

/**
 * `viewModel::confirmPin` 的可引用类。
 */
internal class ConfirmPinRef(
    private val receiver: ChatViewModel,
) : () -> Unit {
    /**
     * Arity 0 matches "()V".
     */
    override fun invoke() {
        receiver.confirmPin()
    }
}
