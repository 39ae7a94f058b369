package im.qilin.app.ui

// Callback that ignores the given text and always returns null.
internal object MessageBubbleRowNoopHandler : (String) -> Nothing? {
    /**
     * The Nothing? return type allows only null as the result.
     */
    override operator fun invoke(it: String): Nothing? = null
}
