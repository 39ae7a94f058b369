/*
 * Lays out one removable chip for each selected dialog inside a flow row, followed by a search
 * field that grows into the remaining width. Removing a chip writes to the shared picked state,
 * and typing writes to the shared query state, so whatever reads those states recomposes from
 * them.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.R
import im.qilin.app.data.DialogDto
import im.qilin.app.ui.theme.textPrimary

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ForwardTitleAndChips(
    selected: List<DialogDto>,
    busy: MutableState<Boolean>,
    picked: MutableState<List<String>>,
    query: MutableState<String>
) {
    for (sel in selected) {
        // The lambda is remembered per dialog, so each chip keeps the same instance. Busy is read
        // at click time, so a removal is ignored while busy is true.
        val removeChip = remember(sel) {
            { if (!busy.value) picked.value = picked.value - sel.id }
        }
        ForwardChip(sel, removeChip)
    }
    // Weight 1f fills the rest of the current flow line. The 96dp minimum width pushes the field
    // onto a new line when less space than that remains.
    Row(
        Modifier.height(28.dp).widthIn(min = 96.dp).weight(1f),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painterResource(R.drawable.ic_nav_search),
            null,
            Modifier.size(20.dp),
            tint = Color(0xFF8E8E93)
        )
        Spacer(Modifier.width(6.dp))
        Box(Modifier.weight(1f)) {
            // The placeholder sits underneath the text field and is drawn only while the query is
            // empty.
            if (query.value.isEmpty()) {
                Text(
                    text = "\u641c\u7d22",
                    fontSize = 15.sp,
                    color = Color(0xFF8E8E93)
                )
            }
            BasicTextField(
                value = query.value,
                onValueChange = remember { { query.value = it } },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = textPrimary, fontSize = 15.sp),
                singleLine = true
            )
        }
    }
}
