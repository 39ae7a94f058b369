/*
 * Builds an outer column that fills the screen, paints the gray fill and applies the system-bar
 * and keyboard insets. Inside it, the top bar comes first, followed by an inner column that takes
 * all remaining height and scrolls. Because the bar sits outside the scrolling column, it stays
 * put while the content moves.
 */
package im.qilin.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Page frame shared by the side screens: the [topBar] stays fixed, and [content] is a column that
 * scrolls with [scrollState] over the gray page fill, inset by [contentPadding].
 */
@Composable
fun DeckScaffold(
    topBar: @Composable () -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The background is applied before the inset paddings, so the fill also covers the area under
    // the status bar, the navigation bar and the keyboard. The paddings then shrink only the space
    // the children get.
    Column(
        Modifier
            .fillMaxSize()
            .background(WebColors.fill)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        // The bar is measured first, and the weighted column below gets whatever height is left.
        topBar()
        // weight(1f) gives verticalScroll a bounded height to scroll within. The padding comes
        // after verticalScroll, so it belongs to the scrolled content and moves with it instead of
        // staying fixed.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(contentPadding),
            content = content,
        )
    }
}
