/*
 * Renders one centred grey line for an empty forward list, and picks one of two fixed messages
 * depending on whether the search query holds any non-whitespace text.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.EmptyForwardMessage(query: MutableState<String>) {
    // A query made only of spaces counts as blank, so it shows the same message as having no query
    // at all.
    val msg = if (query.value.isNotBlank()) "\u6ca1\u6709\u5339\u914d\u7684\u4f1a\u8bdd" else "\u6ca1\u6709\u53ef\u8f6c\u53d1\u7684\u4f1a\u8bdd"
    Text(
        msg,
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 24.dp),
        color = Color(0xFF8E8E93),
        fontSize = 14.sp,
        textAlign = TextAlign.Center
    )
}
