package im.qilin.app.ui

/**
 * `viewModel::setPinNotify` 的可引用类。
 */
internal class SetPinNotifyRef(
    private val receiver: Any?,
) : (Boolean) -> Unit {
    /**
     * Arity 1 matches the single Boolean in "(Z)V"; p0 passes straight through.
     */
    override fun invoke(p0: Boolean) {
        (receiver as ChatViewModel).setPinNotify(p0)
    }
}
