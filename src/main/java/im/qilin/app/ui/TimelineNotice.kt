/*
 * Centred white text on a rounded capsule in the NoticeCapsule colour, used between timeline
 * messages. The dateSep flag raises the size, the weight and the vertical margin. Blank text draws
 * nothing.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.ui.theme.NoticeCapsule

/**
 * A centred capsule in the timeline: a system notice, or with [dateSep] a date separator
 * (bolder, a little more space around it).
 */
@Composable
fun TimelineNotice(text: String, dateSep: Boolean = false) {
    // Returns before the Box, so a blank notice also takes up no space.
    if (text.isBlank()) return
    // The 24 dp side margins keep long notices off the screen edges; the text wraps and stays
    // centred.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = if (dateSep) 8.dp else 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // background comes before the inner padding, so the capsule fits the text with 10 dp of
        // colour on the sides and 3 dp above and below.
        Text(
            text = text,
            color = Color.White,
            fontSize = if (dateSep) 13.sp else 12.sp,
            fontWeight = if (dateSep) FontWeight.Medium else FontWeight.Normal,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .background(NoticeCapsule, RoundedCornerShape(12.dp))
                .padding(horizontal = 10.dp, vertical = 3.dp),
        )
    }
}
