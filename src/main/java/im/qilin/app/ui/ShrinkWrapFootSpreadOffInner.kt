/*
 * Function object that calls its footer unchanged. Whatever CommentSpread value surrounds the call
 * is the value the footer reads.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composable

// Invokes the wrapped footer.
internal class ShrinkWrapFootSpreadOffInner(
    private val footer: @Composable () -> kotlin.Unit,
) : @Composable () -> kotlin.Unit {
    /**
     * Runs footer as given, seeing whatever locals surround the call.
     */
    @Composable
    override fun invoke() {
        footer()
    }
}
