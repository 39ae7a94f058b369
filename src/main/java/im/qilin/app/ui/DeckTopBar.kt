/*
 * Layers a 56 dp row and a 1 dp hairline inside one Box. The row holds a leading slot, an optional
 * title and the caller's content. The title's weight decides the layout: with a title, the title
 * takes the free width and pushes the content to the end. Without a title, the content follows the
 * leading slot directly, and any item that should fill the width has to apply weight itself.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * White 56 dp bar: a back button when [leading] is given, the [title] taking the free width when
 * it is not null, then [content] (actions, or a search field that takes the width itself).
 */
@Composable
fun DeckTopBar(
    title: String?,
    leading: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit = {},
) {
    // The Box is as tall as its tallest child, the 56 dp row. The hairline is therefore drawn over
    // the row's bottom 1 dp instead of adding height.
    Box(Modifier.fillMaxWidth().background(androidx.compose.ui.graphics.Color.White)) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The leading lambda serves both as the flag for showing a back button and as that
            // button's click handler.
            if (leading != null) {
                IconButton(onClick = leading, modifier = Modifier.size(48.dp)) { BackIcon() }
            } else {
                // Without a back button, this 12 dp gap plus the row's 4 dp padding keeps the
                // title 16 dp from the edge.
                Spacer(Modifier.width(12.dp))
            }
            if (title != null) {
                // weight(1f) gives the title the width left after the back button and the content
                // are measured, so a long title is cut to one line with an ellipsis.
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = WebColors.ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Runs in RowScope, so an item here can itself use weight to fill the space when the
            // title is absent.
            content()
        }
        // Hairline under the bar.
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .height(1.dp)
                .background(WebColors.line)
        )
    }
}
