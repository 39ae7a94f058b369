/*
 * Renders each block of PrivacyDoc.blocks in order as Compose text inside the caller's column.
 * Each block's segments are joined into one annotated string with bold spans, and the block kind
 * sets its size, color and padding. Only the headings use the ink argument: P, LI and OL use
 * WebColors.ink, and UPDATED and SIGN use fixed colors. List items get a marker column, and OL
 * items share a running counter that other kinds clear.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 隐私政策正文：按块类型逐段排版。 */
@Composable
internal fun ColumnScope.PrivacyBlockContent(
    ink: Color,
) {
                    // 有序列表序号，遇到非 OL 块时归零
                    var liIdx = 0
                    // Blocks are drawn in list order, so the numbering and spacing depend on the
                    // order of PrivacyDoc.blocks; an empty list draws nothing.
                    for (block in PrivacyDoc.blocks) {
                        // Segments are joined in order. A block with no segments gives an empty
                        // string but still takes its padding and, for list kinds, its marker.
                        val annotated = buildAnnotatedString {
                            for (seg in block.segs) {
                                // Only the bold flag is applied here, and every other style comes
                                // from the Text chosen below. In headings, which are already bold,
                                // the flag changes nothing.
                                if (seg.bold)
                                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                                        append(seg.text)
                                    }
                                else append(seg.text)
                            }
                        }
                        // The reset runs before the when, so three OL blocks after a P are
                        // numbered 1., 2. and 3., and an OL run broken by a P starts again at 1.
                        if (block.kind != PrivacyDoc.Kind.OL) liIdx = 0
                        when (block.kind) {
                            // H2 and H3 differ only in font size, line height and padding; both
                            // force bold.
                            PrivacyDoc.Kind.H2 ->
                                Text(
                                    annotated,
                                    fontSize = 16.sp,
                                    color = ink,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 22.sp,
                                    modifier = Modifier.padding(top = 22.dp, bottom = 10.dp),
                                )
                            PrivacyDoc.Kind.H3 ->
                                Text(
                                    annotated,
                                    fontSize = 14.sp,
                                    color = ink,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 20.sp,
                                    modifier = Modifier.padding(top = 14.dp, bottom = 8.dp),
                                )
                            // Paragraphs have only bottom padding, so the space above them comes
                            // from the block before.
                            PrivacyDoc.Kind.P ->
                                Text(
                                    annotated,
                                    fontSize = 14.sp,
                                    color = WebColors.ink,
                                    lineHeight = 23.sp,
                                    modifier = Modifier.padding(bottom = 10.dp),
                                )
                            // LI and OL share one layout and both advance liIdx, but only OL shows
                            // the number.
                            PrivacyDoc.Kind.LI,
                            PrivacyDoc.Kind.OL -> {
                                liIdx++
                                Row(
                                    modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // The fixed marker width starts bullet and numbered text at
                                    // the same offset, and Alignment.Top keeps the marker on the
                                    // first line when the text wraps.
                                    Text(
                                        text =
                                            if (block.kind == PrivacyDoc.Kind.OL) "$liIdx."
                                            else "•",
                                        modifier = Modifier.width(18.dp),
                                        fontSize = 14.sp,
                                        color = WebColors.ink,
                                        lineHeight = 23.sp,
                                    )
                                    Text(
                                        annotated,
                                        fontSize = 14.sp,
                                        color = WebColors.ink,
                                        lineHeight = 23.sp,
                                    )
                                }
                            }
                            // UPDATED and SIGN set no line height, so they use the Text default.
                            PrivacyDoc.Kind.UPDATED ->
                                Text(
                                    annotated,
                                    fontSize = 13.sp,
                                    color = Color(0xFF8A929D),
                                    modifier = Modifier.padding(bottom = 12.dp),
                                )
                            PrivacyDoc.Kind.SIGN ->
                                Text(
                                    annotated,
                                    fontSize = 14.sp,
                                    color = Color(0xFF5C6773),
                                    modifier = Modifier.padding(top = 20.dp),
                                )
                        }
                    }
}
