/*
 * Function object that calls its content unchanged. ShrinkWrapContentSpreadOn uses it as the body
 * of its provider, so the content reads CommentSpread as true.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composable

// Invokes the wrapped content.
internal class ShrinkWrapContentSpreadOnInner(
    private val content: @Composable () -> kotlin.Unit,
) : @Composable () -> kotlin.Unit {
    /**
     * Runs content as given, seeing whatever locals surround the call.
     */
    @Composable
    override fun invoke() {
        content()
    }
}
