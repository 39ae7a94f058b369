package im.qilin.app.ui

/**
 * `viewModel::confirmRemoveFriend` 的可引用类。
 */
private class ConfirmRemoveFriendRef(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        ChatViewModel::class.java,
        "confirmRemoveFriend",
        "confirmRemoveFriend()V",
        0,
    ), () -> Unit {
    /**
     * Receiver must be a ChatViewModel; any other receiver fails this cast when invoked.
     */
    override fun invoke() {
        (receiver as ChatViewModel).confirmRemoveFriend()
    }
}
