package im.qilin.app.ui

/**
 * Like NullVoidSupplier, it always returns null because Void has no instances.
 */
private object FactoryNullVoidSupplier : () -> Void? {
    override fun invoke(): Void? = null
}
