/*
 * A function object that ignores its argument and always returns null.
 */
package im.qilin.app.ui

object ContentTypeNull : Function1<Any?, Void?> {

    override fun invoke(
        it: Any?
    ): Void? {

        return null
    }
}
