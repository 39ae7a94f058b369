package im.qilin.app.ui

/**
 * Maps a list index to its item's content type; the index must be within items.
 */
internal class ItemContentTypeAt(private val contentType: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
