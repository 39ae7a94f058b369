package im.qilin.app.ui

/**
 * `viewModel::confirmPin` 的可引用类。
 */
private class ConfirmPinRef(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        ChatViewModel::class.java,
        "confirmPin",
        "confirmPin()V",
        0,
    ), () -> Unit {
    /**
     * Arity 0 matches "()V"; receiver must be a ChatViewModel at call time.
     */
    override fun invoke() {
        (receiver as ChatViewModel).confirmPin()
    }
}
