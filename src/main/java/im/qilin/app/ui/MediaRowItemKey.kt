/*
 * Gives a lazy list the key of an index by passing that item to key.
 */
package im.qilin.app.ui

/**
 * ItemKey：按索引取对应项的 key。
 */
private class MediaRowItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) {
    operator fun invoke(index: Int): Any = key(items[index])
}
