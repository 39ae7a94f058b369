/*
 * Adapts a ChatViewModel into a no-argument function that calls dismissPinDraft.
 */
package im.qilin.app.ui

/** `viewModel::dismissPinDraft` 的可引用类。 */
internal class DismissPinDraftRef(private val receiver: ChatViewModel) : () -> Unit {
    override fun invoke() {
        receiver.dismissPinDraft()
    }
}
