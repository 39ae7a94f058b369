/*
 * A suspending predicate that is true for counts up to 2; 3 gives false.
 */
package im.qilin.app.ui

private class ChannelCommentModeCountAtMostTwo : suspend (Int) -> Boolean {
    override suspend fun invoke(it: Int): Boolean = it <= 2
}
