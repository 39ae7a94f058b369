/*
 * A key function that ignores its argument and always returns null.
 */
package im.qilin.app.ui

internal val NullItemKey: (Any?) -> Any? = { null }
