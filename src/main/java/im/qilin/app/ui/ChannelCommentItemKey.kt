/*
 * Maps a list index to a lazy-list key by applying key to items[index].
 */
package im.qilin.app.ui

private class ChannelCommentItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any = key(items.get(index))
}
