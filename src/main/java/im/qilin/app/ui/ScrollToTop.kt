/*
 * Suspends while jumping the bound scroll state to offset zero, without animation.
 */
package im.qilin.app.ui

import androidx.compose.foundation.ScrollState

private class ScrollToTop(private val infoScroll: ScrollState) {
    suspend operator fun invoke() {
        infoScroll.scrollTo(0)
    }
}
