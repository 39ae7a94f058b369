/*
 * A function that ignores its argument and always returns null.
 */
package im.qilin.app.ui

private object ChannelCommentItemKeyNull : (Any?) -> Any? {
    override fun invoke(
        it: Any?,
    ): Any? = null
}
