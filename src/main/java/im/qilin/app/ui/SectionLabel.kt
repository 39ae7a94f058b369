/*
 * Draws a small semibold heading in the section color. It has a 12 dp inset on each side, a fixed
 * 6 dp gap below, and a caller-chosen gap above that defaults to 14 dp.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Small section heading above a card; [listAdjacency] is the space above it. */
@Composable
fun SectionLabel(text: String, listAdjacency: Dp = 14.dp) {
    Text(
        text,
        modifier = Modifier.padding(start = 12.dp, top = listAdjacency, end = 12.dp, bottom = 6.dp),
        color = WebColors.section,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
