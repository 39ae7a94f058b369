/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package im.qilin.app.ui

private class ChannelCommentItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = contentType(items.get(index))
}
