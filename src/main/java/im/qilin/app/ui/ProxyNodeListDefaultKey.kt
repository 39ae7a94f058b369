/*
 * Key function that gives null for every item, whatever is passed.
 */
package im.qilin.app.ui

internal object ProxyNodeListDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
