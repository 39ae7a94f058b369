/*
 * Function object that runs its content with the CommentSpread composition local set to false. The
 * inner wrapper, which only calls the content, is the body of the provider, so everything the
 * content composes sees false.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

// Provides CommentSpread = false to the wrapped content.
internal class ShrinkWrapContentSpreadOff(
    private val content: @Composable () -> kotlin.Unit,
) : @Composable () -> kotlin.Unit {
    /**
     * Content and anything nested inside it read CommentSpread as false, overriding values
     * provided further out.
     */
    @Composable
    override fun invoke() {
        // A new inner wrapper is made on every invoke; it carries no state of its own.
        CompositionLocalProvider(
            CommentSpread provides
              (false),
            content = ShrinkWrapContentSpreadOffInner(content),
        )
    }
}
