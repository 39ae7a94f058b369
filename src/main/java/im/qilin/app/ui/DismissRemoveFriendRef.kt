package im.qilin.app.ui

/**
 * `viewModel::dismissRemoveFriend` 的可引用类。
 */
private class DismissRemoveFriendRef(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        ChatViewModel::class.java,
        "dismissRemoveFriend",
        "dismissRemoveFriend()V",
        0,
    ), () -> Unit {
    /**
     * The cast happens per call, so receiver must be a ChatViewModel.
     */
    override fun invoke() {
        (receiver as ChatViewModel).dismissRemoveFriend()
    }
}
