/*
 * Function object that runs a footer with the CommentSpread composition local set to true. It does
 * this through ShrinkWrapFootSpreadOnInner, which only calls the footer inside the provider.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

// Provides CommentSpread = true to the wrapped footer.
internal class ShrinkWrapFootSpreadOn(
    private val footer: @Composable () -> kotlin.Unit,
) : @Composable () -> kotlin.Unit {
    /**
     * The footer and anything nested inside it read CommentSpread as true, overriding outer
     * values.
     */
    @Composable
    override fun invoke() {
        // A new inner wrapper is made on every invoke; it carries no state of its own.
        CompositionLocalProvider(
            CommentSpread provides
              (true),
            content = ShrinkWrapFootSpreadOnInner(footer),
        )
    }
}
