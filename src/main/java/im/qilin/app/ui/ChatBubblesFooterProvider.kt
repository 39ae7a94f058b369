/*
 * Holding a footer lambda, the instance is called like a composable and renders that footer with
 * CommentSpread overridden.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Shows [footer] with [CommentSpread] turned off.
 */
internal class ChatBubblesFooterProvider(
    private val footer: @Composable () -> Unit
) {

    @Composable
    operator fun invoke() {
        // Only the footer's subtree reads false; code outside this call keeps the enclosing
        // CommentSpread value.
        CompositionLocalProvider(CommentSpread provides false) {
            footer()
        }
    }
}
