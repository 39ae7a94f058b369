/*
 * Content type function that returns null for every item, so all items share one type.
 */
package im.qilin.app.ui

public object PaidStorageManageNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
