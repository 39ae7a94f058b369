package im.qilin.app.ui

internal class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Same index rule as ItemKeyAt: out of range throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
