/*
 * Draws one lazy-list grid row of up to three media cells. The index picks a row from items, and
 * the row's position in rows is looked up. Each cell gets a remembered click action built from
 * that position and the cell's column.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import im.qilin.app.data.ChatRepository

/**
 * ItemContent：每行 3 项，间距 1dp。
 */
internal class MediaRowItemContent(
    private val items: List<List<ChatRepository.SideMedia>>,
    private val rows: List<List<ChatRepository.SideMedia>>,
    private val token: String,
    private val chat: ChatRepository,
    private val onOpenMedia: (Int) -> Unit,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // indexOf matches rows by equals and returns the first equal one, or -1 if the row is
        // absent.
        val row = items[index]
        // 该行在 rows 中的索引
        val rowIndex = rows.indexOf(row)

        // The grey background shows through the 1dp gaps between cells and below rows, so the gaps
        // appear as separator lines.
        Column(
            Modifier.fillMaxWidth().background(Color(0xFFE8EAED)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(1.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEachIndexed { iib, item ->
                    SideMediaCell(
                        item = item,
                        token = token, chat = chat,
                        modifier = Modifier.weight(1f),
                        onClick = remember(onOpenMedia, rowIndex, iib) {
                            // The action is rebuilt only when the callback, row position or column
                            // changes, so recomposition keeps the same instance.
                            OpenMediaAction(onOpenMedia, rowIndex, iib)
                        },
                    )
                }
                // Pads short rows so cells keep one-third width; a one-item row gets two spacers,
                // and a negative count adds none.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
            // 行间 1dp 分隔
            if (rowIndex != rows.lastIndex) Spacer(Modifier.height(1.dp))
        }
    }
}
