/*
 * Maps a lazy-list index to the key of that item.
 */
package im.qilin.app.ui

public class PaidStorageManageItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
