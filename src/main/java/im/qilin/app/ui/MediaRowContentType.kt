/*
 * Gives a lazy list the content type of an index by passing that item to contentType.
 */
package im.qilin.app.ui

private class MediaRowContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) {
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
