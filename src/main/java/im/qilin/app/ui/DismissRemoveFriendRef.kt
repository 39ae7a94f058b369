package im.qilin.app.ui

/**
 * `viewModel::dismissRemoveFriend` 的可引用类。
 */
internal class DismissRemoveFriendRef(private val receiver: Any?) : () -> Unit {
    /**
     * The cast happens per call, so receiver must be a ChatViewModel.
     */
    override fun invoke() {
        (receiver as ChatViewModel).dismissRemoveFriend()
    }
}
