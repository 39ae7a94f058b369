/*
 * A content-type function that ignores its argument and always returns null.
 */
package im.qilin.app.ui

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(contentType: Any?): Nothing? = null
}
