/*
 * Private singleton function object taking nothing and returning nullable Void.
 */
package im.qilin.app.ui

/**
 * Void has no instances, so null is the only possible result.
 */
private object ChatViewModelNoOp : () -> Void? {
    override fun invoke(): Void? = null
}
