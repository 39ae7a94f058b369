package im.qilin.app.ui

/**
 * `viewModel::confirmPin` 的可引用类。
 */
internal class ConfirmPinRef(
    private val receiver: Any?,
) : () -> Unit {
    /**
     * Arity 0 matches "()V"; receiver must be a ChatViewModel at call time.
     */
    override fun invoke() {
        (receiver as ChatViewModel).confirmPin()
    }
}
