/*
 * Turns a per-item key function into a lookup by list index.
 */
package im.qilin.app.ui

internal class ProxyNodeListKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
