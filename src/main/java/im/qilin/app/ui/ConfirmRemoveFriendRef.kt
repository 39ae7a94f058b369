/*
 * Adapts a ChatViewModel into a no-argument function that calls confirmRemoveFriend on each
 * invoke.
 */
package im.qilin.app.ui

/**
 * `viewModel::confirmRemoveFriend` 的可引用类。
 */
internal class ConfirmRemoveFriendRef(
    private val receiver: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.confirmRemoveFriend()
    }
}
