/*
 * Key function that returns null for every item it receives.
 */
package im.qilin.app.ui

internal object NoItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Nothing? = null
}
