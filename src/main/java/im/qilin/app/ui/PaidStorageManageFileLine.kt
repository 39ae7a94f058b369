/*
 * Renders one paid file row followed by a 1 dp grey divider. The row's checked state is read from
 * the shared selected set of file ids. The toggle lambda adds or removes this file's id in that
 * set, and the open lambda passes the file to openFile.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import im.qilin.app.data.ChatRepository
import im.qilin.app.data.PaidFile

internal class PaidStorageManageFileLine(
    private val token: String,
    private val chat: ChatRepository,
    private val openFile: (PaidFile) -> Unit,
    private val selected: MutableState<Set<String>>,
) : @Composable (PaidFile) -> Unit {
    @Composable
    override fun invoke(file: PaidFile) {
        val contains = readSelected(selected).contains(file.id)
        val function1 = remember(chat) { chat::mediaBytesUrl }
        // Toggles this file in the selection set.
        val function2 = remember(file) {
            {
                // Reads the set at click time instead of using contains, so the toggle follows the
                // latest selection; for example {a, b} with b toggled becomes {a}. A new set is
                // written rather than the old one being changed.
                val next: Set<String> = if (readSelected(selected).contains(file.id)) readSelected(
                    selected
                ) - file.id else readSelected(selected) + file.id
                writeSelected(selected, next)
            }
        }
        val function4 = remember(file, openFile) { { openFile(file) } }
        PaidFileRow(file, contains, token, function1, function2, function4)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Color(0xFFE6E8EB))
        )
    }
}
