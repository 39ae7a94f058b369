package im.qilin.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/**
 * One line of search-hit text: starts a few characters before the first case-insensitive match
 * of [query] (with "…" when cut), and shows every match in accent colour.
 */
internal fun String.highlightSearchSnippet(query: String): AnnotatedString {
    val flat = replace('\n', ' ')
    val q = query.trim()
    if (q.isEmpty()) return AnnotatedString(flat)
    val first = flat.indexOf(q, ignoreCase = true)
    val start = if (first > 12) first - 12 else 0
    val shown = (if (start > 0) "…" else "") + flat.substring(start)
    return buildAnnotatedString {
        var at = 0
        while (true) {
            val hit = shown.indexOf(q, at, ignoreCase = true)
            if (hit < 0) break
            append(shown.substring(at, hit))
            withStyle(SpanStyle(color = Color(0xFF3390EC), fontWeight = FontWeight.SemiBold)) {
                append(shown.substring(hit, hit + q.length))
            }
            at = hit + q.length
        }
        append(shown.substring(at))
    }
}
