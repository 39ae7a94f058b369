/*
 * Shows a full-width forward dialog whose state lives in remembered values: the candidates (null
 * until loaded), the picked ids, the query, the note and a busy flag. Candidates are loaded once
 * and shaped by MessageActions.forwardTargets, then filtered by the query for display. Picked ids
 * are resolved back to dialogs for the chips and for the send call. ForwardTitleAndChips,
 * ForwardPickerItem and EmptyForwardMessage receive the same state objects and change them
 * directly. The small composables at the end draw a chip, a dialog avatar and a check mark.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import im.qilin.app.data.DialogDto
import im.qilin.app.data.MessageActions
import im.qilin.app.ui.theme.textPrimary
import im.qilin.xmpp.PeerPresence

/**
 * The forward picker: search and pick target dialogs (chips on top), add an optional note, then
 * [onSend] with the picked dialogs. [load] supplies the candidates once.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ForwardPicker(
    count: Int,
    load: suspend () -> List<DialogDto>,
    presence: Map<String, PeerPresence>,
    onDismiss: () -> Unit,
    onSend: (List<DialogDto>, String) -> Unit,
) {
    // A null value means the candidates are still loading, which is how the empty message below
    // tells loading apart from having no results.
    val all = remember { mutableStateOf<List<DialogDto>?>(null) }
    // Ids are stored rather than dialogs, and selected follows the order of the ids here, resolved
    // against the current targets on each recomposition.
    val picked = remember { mutableStateOf<List<String>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // A failing load is caught and treated as an empty list, so the dialog ends up showing the
        // empty message.
        all.value = MessageActions.forwardTargets(runCatching { load() }.getOrDefault(emptyList()))
    }
    val targets = all.value.orEmpty()
    // Filtering is recomputed from the full target list on each recomposition, so clearing the
    // query brings every target back. Picked dialogs stay picked while they are filtered out of
    // view.
    val shown = MessageActions.filterTargets(targets, query.value)
    // Ids with no matching target are dropped, so selected can be shorter than picked.
    val selected = picked.value.mapNotNull { id -> targets.firstOrNull { it.id == id } }
    // Turning off usePlatformDefaultWidth lets the column fill the screen width, while
    // fillMaxHeight(0.85f) caps it at 85 percent of the height.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .imePadding()
                .navigationBarsPadding()
                .padding(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "转发 $count 条消息",
                    color = textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                Text("取消", color = Color(0xFF3390EC), fontSize = 15.sp, modifier = Modifier.clickable(onClick = onDismiss).padding(6.dp))
            }
            Spacer(Modifier.height(8.dp))
            FlowRow(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFF1F3F5))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                ForwardTitleAndChips(selected, busy, picked, query)
            }
            Spacer(Modifier.height(8.dp))
            val itemContent = ForwardPickerItem(shown, picked, busy, presence)
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                // The empty message is skipped while loading, because all is still null then.
                if (all.value != null && shown.isEmpty()) {
                    item { EmptyForwardMessage(query) }
                }
                // Rows are keyed by dialog id.
                items(shown.size, key = ForwardPickerItemKey({ d: DialogDto -> d.id }, shown)) { index ->
                    itemContent.invoke(this, index)
                }
            }
            // The note field and the send button appear only once at least one target is picked.
            if (picked.value.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(18.dp))
                            .background(Color(0xFFF1F3F5))
                            .padding(horizontal = 14.dp, vertical = 9.dp),
                    ) {
                        // The hint sits in the same Box behind the text field and shows only while
                        // the note is empty.
                        if (note.value.isEmpty()) Text("附言（可选）", color = Color(0xFF8E8E93), fontSize = 15.sp)
                        BasicTextField(
                            value = note.value,
                            onValueChange = { note.value = it },
                            textStyle = TextStyle(color = textPrimary, fontSize = 15.sp),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "发送",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(18.dp))
                            .background(Color(0xFF3390EC))
                            .clickable(enabled = !busy.value) {
                                // busy is set before onSend, and nothing in this function clears
                                // it, so the send button stays disabled after the first tap.
                                busy.value = true
                                // The note is trimmed, so a note of only spaces is sent as an
                                // empty string.
                                onSend(selected, note.value.trim())
                            }
                            .padding(horizontal = 18.dp, vertical = 9.dp),
                    )
                }
            }
        }
    }
}

/** A picked target shown as a removable chip. */
@Composable
internal fun ForwardChip(d: DialogDto, onRemove: () -> Unit) {
    // Tapping anywhere on the chip calls onRemove.
    Row(
        Modifier
            .height(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFDCEBFB))
            .clickable(onClick = onRemove)
            .padding(start = 2.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DialogAvatarSmall(d, size = 24)
        Spacer(Modifier.width(6.dp))
        Text(d.title, color = Color(0xFF1C6FC4), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The avatar of a dialog row at [size] dp. */
@Composable
internal fun DialogAvatarSmall(d: DialogDto, size: Int) {
    // A blank peer falls back to the dialog id as the jid. The font size is 40 percent of size, so
    // a size of 24 gives 9.6 sp.
    QilinAvatar(
        name = d.title,
        jid = d.peer.ifBlank { d.id },
        avatarUrl = d.avatar,
        size = size.dp,
        fontSize = (size * 0.4f).sp,
    )
}

/** Round check mark of a forward target row. */
@Composable
internal fun FwdCheck(checked: Boolean) {
    // An unchecked box draws an empty grey circle; a checked one fills the circle and adds the
    // tick.
    Box(
        Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(if (checked) Color(0xFF3390EC) else Color(0xFFE5E7EB)),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) Text("✓", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
