package im.qilin.app.ui

/**
 * `viewModel::confirmRemoveFriend` 的可引用类。
 */
internal class ConfirmRemoveFriendRef(
    private val receiver: Any?,
) : () -> Unit {
    /**
     * Receiver must be a ChatViewModel; any other receiver fails this cast when invoked.
     */
    override fun invoke() {
        (receiver as ChatViewModel).confirmRemoveFriend()
    }
}
