package im.qilin.app.ui

/**
 * `viewModel::setPinNotify` 的可引用类。
 */
private class SetPinNotifyRef(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
        1,
        receiver,
        ChatViewModel::class.java,
        "setPinNotify",
        "setPinNotify(Z)V",
        0,
    ), (Boolean) -> Unit {
    /**
     * Arity 1 matches the single Boolean in "(Z)V"; p0 passes straight through.
     */
    override fun invoke(p0: Boolean) {
        (receiver as ChatViewModel).setPinNotify(p0)
    }
}
