package im.qilin.app.ui

internal class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Index must be within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
