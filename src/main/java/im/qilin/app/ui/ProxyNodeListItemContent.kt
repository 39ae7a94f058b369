/*
 * Builds the lazy-list row for one proxy node, showing its name, latency and type. Tapping
 * anywhere in the row passes the node to onPick. The latency is read from delays by node id, so
 * the row recomposes when that state's map changes.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.ProxyNode
import java.util.Locale

/**
 * The index must fall within items. A node with no entry in delays shows no latency at all.
 */
internal fun proxyNodeListItemContent(
    items: List<ProxyNode>,
    onPick: (ProxyNode) -> Unit,
    delays: MutableState<Map<String, Long>>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val n = items[index]
    val delay = delays.value[n.id]
    Column(Modifier.fillMaxWidth().clickable(onClick = { onPick(n) }).padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The flagOf result is joined to the name directly, with no separator.
            val titleText = flagOf(n.name) + n.name
            Text(text = titleText, color = Color(0xFF222222), fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            if (delay != null) {
                // A zero or negative delay shows as -1ms, so 0 gives -1ms and 120 gives 120ms.
                // Both are colored by delayColor.
                Text(text = if (delay <= 0L) "-1ms" else "${delay}ms", color = delayColor(delay), fontSize = 14.sp)
            }
        }
        // Locale.ROOT keeps the upper-casing independent of the device language.
        val typeLabel = n.type.uppercase(Locale.ROOT)
        Text(text = "节点类型：$typeLabel", color = WebColors.hint, fontSize = 13.sp)
    }
    // 分割线
    Box(Modifier.fillMaxWidth().height(1.dp).background(WebColors.line))
}
