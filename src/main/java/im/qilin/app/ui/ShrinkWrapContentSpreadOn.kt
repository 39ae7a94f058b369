/*
 * Function object that runs its content with the CommentSpread composition local set to true. The
 * inner wrapper, which only calls the content, is the body of the provider, so everything the
 * content composes sees true.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

// Provides CommentSpread = true to the wrapped content.
internal class ShrinkWrapContentSpreadOn(
    private val content: @Composable () -> kotlin.Unit,
) : @Composable () -> kotlin.Unit {
    /**
     * Content and anything nested inside it read CommentSpread as true, overriding values provided
     * further out.
     */
    @Composable
    override fun invoke() {
        // A new inner wrapper is made on every invoke; it carries no state of its own.
        CompositionLocalProvider(
            CommentSpread provides
              (true),
            content = ShrinkWrapContentSpreadOnInner(content),
        )
    }
}
