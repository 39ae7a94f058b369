/*
 * Adapts a ChatViewModel into a no-argument function that calls dismissBlock.
 */
package im.qilin.app.ui

/** `viewModel::dismissBlock` 的可引用类。 */
internal class DismissBlockRef(private val receiver: ChatViewModel) : () -> Unit {
    override fun invoke() {
        receiver.dismissBlock()
    }
}
