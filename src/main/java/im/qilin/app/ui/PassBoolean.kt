/*
 * A suspending function that returns its Boolean argument unchanged.
 */
package im.qilin.app.ui

suspend fun passBoolean(
    it: Boolean
): Boolean {

    return it
}
