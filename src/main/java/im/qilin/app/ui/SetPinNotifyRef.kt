package im.qilin.app.ui

/**
 * `viewModel::setPinNotify` 的可引用类。
 */
internal class SetPinNotifyRef(
    private val receiver: ChatViewModel,
) : (Boolean) -> Unit {
    /**
     * Arity 1 matches the single Boolean in "(Z)V"; notify passes straight through.
     */
    override fun invoke(notify: Boolean) {
        receiver.setPinNotify(notify)
    }
}
