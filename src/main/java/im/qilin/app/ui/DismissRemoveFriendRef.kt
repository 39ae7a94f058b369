/*
 * Adapts a ChatViewModel into a no-argument function that calls dismissRemoveFriend on invoke.
 */
package im.qilin.app.ui

/**
 * `viewModel::dismissRemoveFriend` 的可引用类。
 */
internal class DismissRemoveFriendRef(private val receiver: ChatViewModel) : () -> Unit {
    override fun invoke() {
        receiver.dismissRemoveFriend()
    }
}
