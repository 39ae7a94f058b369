/*
 * A content-type function that ignores its argument and always returns null.
 */
package im.qilin.app.ui

private val MediaRowNoContentType = { _: Any? -> null }
