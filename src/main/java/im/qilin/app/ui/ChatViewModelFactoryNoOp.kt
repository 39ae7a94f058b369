/*
 * Private singleton function object: no arguments, result typed as nullable Void.
 */
package im.qilin.app.ui

/**
 * Like ChatViewModelNoOp, it always returns null because Void has no instances.
 */
private object ChatViewModelFactoryNoOp : () -> Void? {
    override fun invoke(): Void? = null
}
