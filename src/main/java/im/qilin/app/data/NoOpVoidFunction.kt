/*
 * A function object taking no arguments that always returns null as Void.
 */
package im.qilin.app.data

private object NoOpVoidFunction : () -> Void? {

    override fun invoke(): Void? = null

}
