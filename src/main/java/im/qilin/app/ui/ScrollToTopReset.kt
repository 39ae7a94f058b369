/*
 * Jumps the info scroll to offset zero, and only after that clears media focus if the current page
 * is not Main; on Main the flag keeps its value.
 */
package im.qilin.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

private class ScrollToTopReset(
    private val infoScroll: ScrollState,
    private val page: MutableState<InfoPage>,
    private val mediaFocus: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        infoScroll.scrollTo(0)
        if (page.value != InfoPage.Main) mediaFocus.value = false
    }
}
