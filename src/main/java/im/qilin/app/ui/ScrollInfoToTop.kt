/*
 * Suspends while the given scroll state jumps back to offset zero.
 */
package im.qilin.app.ui

import androidx.compose.foundation.ScrollState

internal suspend fun scrollInfoToTop(scroll: ScrollState) {
    scroll.scrollTo(0)
}
