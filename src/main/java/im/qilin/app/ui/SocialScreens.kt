package im.qilin.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.R
import im.qilin.app.data.ContactRow
import im.qilin.xmpp.PeerPresence
import im.qilin.xmpp.PresenceBook
import kotlinx.coroutines.flow.first

/**
 * Lists friends, groups and channels in pages of 30, and chatrooms in full, all inside one
 * scrollable scaffold.
 */
@Composable
fun ContactsScreen(
    contacts: List<ContactRow>,
    token: String?,
    presence: Map<String, PeerPresence> = emptyMap(),
    onBack: () -> Unit,
    onOpen: (ContactRow) -> Unit,
    onAddFriend: () -> Unit,
    onNewGroup: () -> Unit,
    onNewChannel: () -> Unit,
    onNewChatroom: () -> Unit,
) {
    var moreOpen by remember { mutableStateOf(false) }
    val friends = contacts.filter { it.kind == "friend" }
    val groups = contacts.filter { it.kind == "group" }
    val channels = contacts.filter { it.kind == "channel" }
    // 分块渐进渲染：每段先画 30 条，滚近底部时给第一个未画完的分类再加 30 条
    val scroll = rememberScrollState()
    var shownF by remember { mutableIntStateOf(30) }
    var shownG by remember { mutableIntStateOf(30) }
    var shownC by remember { mutableIntStateOf(30) }
    val density = LocalDensity.current
    val moreThresholdPx = with(density) { 80.dp.toPx() }
    // Keyed on the three sizes, so any size change restarts paging at 30 per section. Example:
    // with 75 friends, 10 groups and 40 channels, friends grow to 60 and then 90, channels then
    // grow to 60, and the loop stops.
    LaunchedEffect(friends.size, groups.size, channels.size) {
        var f = 30
        var g = 30
        var c = 30
        shownF = f
        shownG = g
        shownC = c
        // When every section already fits in 30 rows, no frame wait or scroll watching is started.
        if (f >= friends.size && g >= groups.size && c >= channels.size) return@LaunchedEffect
        withFrameNanos { }               // 首段先提交一帧，再开始监听
        while (true) {
            // 离底部还远时，等滚到阈值以内再扩容
            if (scroll.maxValue - scroll.value > moreThresholdPx && scroll.maxValue > 0)
                // Suspends only while the view is more than 80 dp from the bottom. Otherwise the
                // next step runs at once.
                snapshotFlow { scroll.maxValue - scroll.value }.first { it <= moreThresholdPx }
            // Each step grows only the first unfinished section, in the order friends, groups,
            // channels.
            if (f < friends.size) f += 30
            else if (g < groups.size) g += 30
            else c += 30
            shownF = f
            shownG = g
            shownC = c
            if (f >= friends.size && g >= groups.size && c >= channels.size) break
            // Lets the new rows lay out, so maxValue includes them before the next distance check.
            withFrameNanos { } // 每次扩容后等一帧再判断
        }
    }
    DeckScaffold(
        {
            DeckTopBar("通讯录", onBack) {
                Box {
                    TextButton(onClick = { moreOpen = true }) { Text("更多") }
                    DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                        DropdownMenuItem(
                            text = { Text("添加好友") },
                            onClick = {
                                moreOpen = false
                                onAddFriend()
                            })
                        DropdownMenuItem(
                            text = { Text("新建群聊") },
                            onClick = {
                                moreOpen = false
                                onNewGroup()
                            })
                        DropdownMenuItem(
                            text = { Text("新建频道") },
                            onClick = {
                                moreOpen = false
                                onNewChannel()
                            })
                        DropdownMenuItem(
                            text = { Text("新建聊天室") },
                            onClick = {
                                moreOpen = false
                                onNewChatroom()
                            })
                    }
                }
            }
        },
        PaddingValues(8.dp),
        scroll
    ) {
        // Reset on every recomposition. The first section actually drawn gets 4 dp of top spacing
        // and later ones get 14 dp. Empty sections return before touching it.
        var first = true
        // 已注销账号显示"已注销"
        @Composable fun group(title: String, rows: List<ContactRow>, kindIcon: Int?) {
            if (rows.isEmpty()) return   // 空分类整块不显示
            SectionLabel(title, if (first) 4.dp else 14.dp); first = false
            ListCard {
                rows.forEachIndexed { i, r ->
                    val st = if (r.kind == "friend") presence[PresenceBook.bare(r.peer)] else null
                    // Presence is looked up only for friends, by the bare form of the peer. A
                    // friend titled 已注销账号 shows 已注销, no plan key and the hint colour. Other rows
                    // fall back to the subtitle when the formatted presence is blank.
                    CardDialogRow(
                        name = r.title,
                        sub = if (r.kind == "friend" && r.title == "已注销账号") "已注销" else PresenceBook.format(st).ifBlank { r.subtitle },
                        seed = r.seed,
                        avatar = r.avatar,
                        planKey = if (r.kind == "friend" && r.title != "已注销账号") r.planKey else "",
                        online = st?.online == true,
                        statusColor = if (!(r.kind == "friend" && r.title == "已注销账号") && st?.online == true) WebColors.presence else WebColors.hint,
                        deleted = r.kind == "friend" && r.title == "已注销账号",
                        kindIcon = kindIcon,
                        last = i == rows.lastIndex,
                        token = token,
                        onClick = { onOpen(r) }
                    )
                }
            }
        }
        group("好友", friends.take(shownF), null)
        group("群聊", groups.take(shownG), R.drawable.ic_dialog_group)
        group("频道", channels.take(shownC), R.drawable.ic_dialog_channel)
        // Chatrooms are not paged.
        val chatrooms = contacts.filter { it.kind == "chatroom" }
        group("聊天室", chatrooms, R.drawable.ic_dialog_chatroom)
        // Tests the whole contact list, so rows of any other kind also keep this text hidden.
        if (contacts.isEmpty()) Text(
            "暂无好友、群聊或频道",
            color = Color(0xFF667085),
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 4.dp, top = 6.dp)
        )
    }
}
