/*
 * Draws a day label as a timeline notice with dateSep = true; the item scope is not used.
 */
package im.qilin.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ChannelCommentModeDayNotice(
    private val day: String,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        TimelineNotice(day, dateSep = true)
    }
}
