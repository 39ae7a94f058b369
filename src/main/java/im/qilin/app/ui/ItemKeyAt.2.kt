package im.qilin.app.ui

/**
 * Maps a list index to its item's key; the index must be within items.
 */
internal class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
