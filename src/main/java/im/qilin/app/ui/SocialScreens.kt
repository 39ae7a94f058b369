/*
 * Builds the social screens in Compose: a contacts list grouped by kind, a directory search for
 * adding friends, a form that creates groups, channels and chatrooms, and the friend-request
 * inbox. Three of the screens grow their content the same way. A LaunchedEffect waits a frame,
 * then suspends on a snapshotFlow of the distance to the bottom of the scroll until it is within
 * 80dp, and only then shows more rows or fetches the next page. Screen state lives in remembered
 * MutableState values that are passed to top-level helpers. Those helpers run network calls on
 * Dispatchers.IO and write the results back into that state. Friend and request actions allow one
 * at a time through a busy string, which each branch clears when its work ends.
 */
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
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.DirectoryHit
import im.qilin.xmpp.XmppSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.FriendAddResult
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextField
import androidx.compose.ui.Alignment
import im.qilin.app.BuildConfig
import im.qilin.app.data.AccountParsers
import im.qilin.app.data.CreateResult
import im.qilin.app.data.DialogDto
import im.qilin.app.data.FriendRequestDto
import im.qilin.app.data.FriendRequestsRepository
import kotlinx.coroutines.flow.SharedFlow
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState

/**
 * Shows contacts in four sections: friends, groups, channels and chatrooms. Friends, groups and
 * channels start at 30 rows each and grow in steps of 30 as the user scrolls near the bottom.
 * Chatrooms are always shown in full. The top bar's 更多 menu holds four creation and add actions.
 * Each menu item closes the menu before it calls its callback, so the menu is not left open when a
 * new screen is pushed.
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
    // Whether the 更多 dropdown is expanded. The dropdown's dismiss handler and every item set it
    // back to false.
    var moreOpen by remember { mutableStateOf(false) }
    // Sections are chosen by exact kind strings. A row whose kind is none of friend, group,
    // channel or chatroom appears in no section.
    val friends = contacts.filter { it.kind == "friend" }
    val groups = contacts.filter { it.kind == "group" }
    val channels = contacts.filter { it.kind == "channel" }
    // 分块渐进渲染：每段先画 30 条，滚近底部时给第一个未画完的分类再加 30 条
    val scroll = rememberScrollState()
    // Number of friend rows currently rendered. The effect below resets it to 30 whenever a
    // section's size changes.
    var shownF by remember { mutableIntStateOf(30) }
    var shownG by remember { mutableIntStateOf(30) }
    var shownC by remember { mutableIntStateOf(30) }
    val density = LocalDensity.current
    // Converted once per composition so the distance check below compares pixels with pixels.
    val moreThresholdPx = with(density) { 80.dp.toPx() }
    // Keyed on the three sizes only, so a list that changes content but keeps its size does not
    // reset the counts. A size change cancels the running loop and starts again from 30, 30 and
    // 30.
    LaunchedEffect(friends.size, groups.size, channels.size) {
        var f = 30
        var g = 30
        var c = 30
        shownF = f
        shownG = g
        shownC = c
        // Nothing to grow: every section already fits in its first 30 rows, so no scroll watcher
        // is started.
        if (f >= friends.size && g >= groups.size && c >= channels.size) return@LaunchedEffect
        withFrameNanos { }               // 首段先提交一帧，再开始监听
        while (true) {
            // 离底部还远时，等滚到阈值以内再扩容
            if (scroll.maxValue - scroll.value > moreThresholdPx && scroll.maxValue > 0)
                snapshotFlow { scroll.maxValue - scroll.value }.first { it <= moreThresholdPx }
            // Only the first section that is still cut short grows. For example, with 50 friends
            // and 40 groups, the first pass makes f 60 and the second makes g 60, and then the
            // loop ends. Channels grow only after friends and groups are complete.
            if (f < friends.size) f += 30
            else if (g < groups.size) g += 30
            else c += 30
            shownF = f
            shownG = g
            shownC = c
            // Ends the loop once every section fits. Without this check, the final else branch
            // would keep adding to c forever.
            if (f >= friends.size && g >= groups.size && c >= channels.size) break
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
        // Plain local, not remembered. It is reset on each run of this content lambda, so the
        // first non-empty section gets the 4dp top gap and each later one gets 14dp.
        var first = true
        // 已注销账号显示"已注销"
        @Composable fun group(title: String, rows: List<ContactRow>, kindIcon: Int?) {
            if (rows.isEmpty()) return   // 空分类整块不显示
            // Clearing first only after a section is actually drawn means an empty friends section
            // does not take the smaller gap.
            SectionLabel(title, if (first) 4.dp else 14.dp); first = false
            ListCard {
                rows.forEachIndexed { i, r ->
                    val st = if (r.kind == "friend") presence[PresenceBook.bare(r.peer)] else null
                    // A friend titled 已注销账号 is shown as deleted. Its subtitle is fixed to 已注销, its
                    // planKey is blank and its colour is the hint colour even if presence reports
                    // it online. Otherwise the subtitle is the formatted presence, or the stored
                    // subtitle when that is blank.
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
        // Each section receives only its first shownX rows. take returns the whole list when the
        // count is larger than the list, so counts above the size are harmless.
        group("好友", friends.take(shownF), null)
        group("群聊", groups.take(shownG), R.drawable.ic_dialog_group)
        group("频道", channels.take(shownC), R.drawable.ic_dialog_channel)
        val chatrooms = contacts.filter { it.kind == "chatroom" }
        group("聊天室", chatrooms, R.drawable.ic_dialog_chatroom)
        // Checks the full contacts list, not the sections. The message therefore appears only when
        // there are no rows at all, even if every row has an unknown kind.
        if (contacts.isEmpty()) Text(
            "暂无好友、群聊或频道",
            color = Color(0xFF667085),
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 4.dp, top = 6.dp)
        )
    }
}

/**
 * Searches the user directory as the query changes and lists the hits as pull tiles. Pulling from
 * the start adds the friend; pulling from the end opens the profile. Results arrive page by page,
 * and the next page is requested only when the user nears the bottom of what is already shown.
 */
@Composable
fun AddFriendScreen(
    repo: AccountRepository,
    xmpp: () -> XmppSession?,
    token: String?,
    onBack: () -> Unit,
    onOpenFriend: (DirectoryHit) -> Unit,
    onFriendsChanged: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val hits = remember { mutableStateOf(emptyList<DirectoryHit>()) }
    val searching = remember { mutableStateOf(false) }
    val searched = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    // Jid of the hit with an add in progress. While it matches a row, that row shows a spinner and
    // drops its rounded-top modifier. It is empty when nothing is in progress.
    val busyJid = remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    val resultScrollState = rememberScrollState()
    val density = LocalDensity.current
    val loadMoreThreshold = with(density) { 80.dp.toPx() }

    LaunchedEffect(Unit) {
        // Focus is requested once, on first composition. runCatching keeps a focus request that
        // fails, for example when the field is not yet attached, from ending the screen.
        runCatching { focusRequester.requestFocus() }
    }

    // Debounce, then keep requesting pages while the directory reports another page and the
    // user has scrolled close to the bottom of the current results.
    LaunchedEffect(query.value) {
        // Clears the hits on every keystroke. A blank query resets both flags, so the screen falls
        // back to the input hint instead of 没有找到这个用户.
        val q = query.value.trim()
        hits.value = emptyList()
        loadingMore.value = false
        if (q.isEmpty()) {
            searched.value = false
            searching.value = false
            return@LaunchedEffect
        }
        searching.value = true
        // 300ms debounce. Typing again cancels this effect because it is keyed on query.value, and
        // the comparison after the delay also drops a query that no longer matches.
        delay(300)
        if (query.value.trim() != q) return@LaunchedEffect

        var collected: List<DirectoryHit> = emptyList()
        var hasMore = true
        while (hasMore) {
            // The query is checked again before and after every network await. A page for an old
            // query is therefore never added to the results.
            if (query.value.trim() != q) return@LaunchedEffect
            // The loading row is shown only for later pages. The first page is shown through
            // searching instead.
            if (collected.isNotEmpty()) loadingMore.value = true
            val page = withContext(Dispatchers.IO) {
                // The offset is the count of unique hits kept so far, not the rows received. For
                // example, a first page of 30 rows holding 2 repeated jids gives the next request
                // offset 28.
                repo.directory(q, offset = collected.size)
            }
            if (query.value.trim() != q) return@LaunchedEffect
            val newUsers = page?.users.orEmpty()
            val seen = collected.map { it.jid }.toSet()
            val fresh = newUsers.filter { it.jid !in seen }
            collected = collected + fresh
            // Adds to hits.value rather than copying collected. Rows removed by a pull-to-add stay
            // removed, while collected still counts them so the offsets do not shift.
            hits.value = hits.value + fresh
            // Stop paging when the request failed or the server says there are no more pages.
            hasMore = page?.hasMore == true
            // Set after the first page whatever its outcome. A failed first request (page is null)
            // therefore shows 没有找到这个用户 instead of a spinner.
            searched.value = true
            searching.value = false
            loadingMore.value = false
            if (hasMore) {
                // Waits one frame so the new rows are laid out and maxValue reflects them before
                // the remaining distance is measured.
                withFrameNanos { }
                val remaining = resultScrollState.maxValue - resultScrollState.value
                // If the results still end within 80dp of the bottom, for example a short page on
                // a tall screen, the next page is fetched at once without waiting for a scroll.
                if (remaining > loadMoreThreshold) {
                    snapshotFlow { resultScrollState.maxValue - resultScrollState.value }
                        .first { it <= loadMoreThreshold }
                }
            }
        }
        loadingMore.value = false
    }

    DeckScaffold(
        topBar = {
            DeckTopBar(
                title = null,
                leading = onBack,
                content = {
                    PillSearchField(
                        query = query.value,
                        onQueryChange = { query.value = it },
                        placeholder = "搜索用户，右滑加 / 左滑打开",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester),
                    )
                },
            )
        },
        scrollState = resultScrollState,
        contentPadding = PaddingValues(8.dp),
    ) {
        // The branches are checked in order: empty query, then the first page in flight, then no
        // results, then the list. A later page in flight keeps the list visible and adds the
        // loading row below it.
        when {
            query.value.trim().isEmpty() ->
                SearchHint("输入麒麟号、自定义 ID、邮箱或用户名")
            searching.value ->
                SearchHint("正在搜索…")
            searched.value && hits.value.isEmpty() ->
                SearchHint("没有找到这个用户")
            hits.value.isNotEmpty() -> ListCard {
                hits.value.forEachIndexed { index, hit ->
                    key(hit.jid) {
                        val isBusy = busyJid.value == hit.jid
                        PullActionTile(
                            enabledStart = true,
                            enabledEnd = true,
                            onPullStart = {
                                hits.value = hits.value.filterNot { it.jid == hit.jid }
                                scope.launch {
                                    val err = withContext(Dispatchers.IO) {
                                        addFriendFast(
                                            appContext = context.applicationContext,
                                            repository = repo,
                                            xmpp = xmpp,
                                            token = token,
                                            hit = hit,
                                        )
                                    }
                                    // addFriendFast returns null on success or an error message,
                                    // and that message is shown as is. onFriendsChanged runs only
                                    // on success.
                                    showToast(context, err ?: "已添加 ${hit.displayName}")
                                    if (err == null) onFriendsChanged()
                                }
                            },
                            onPullEnd = { onOpenFriend(hit) },
                            dividerInset = 68.dp,
                            rowModifier = if (isBusy) {
                                Modifier
                            } else if (index == 0) {
                                // Only the first row gets the rounded top, so the card's top
                                // corners stay round.
                                Modifier.radiusTop()
                            } else {
                                Modifier
                            },
                        ) {
                            BaseRow(
                                leading = {
                                    QilinAvatar(
                                        name = hit.displayName,
                                        jid = hit.jid,
                                        size = 46.dp,
                                    )
                                },
                                title = { RowTitle(hit.displayName) },
                                subtitle = {
                                    CaptionText(AccountParsers.hitSubtitle(hit))
                                },
                                trailing = {
                                    if (isBusy) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(20.dp),
                                            strokeWidth = 2.dp,
                                        )
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
        if (loadingMore.value) SearchHint("正在加载…")
    }
}

/**
 * These small helpers read or write a MutableState directly. They let code outside a composable
 * share the same state objects the screen remembers.
 */
internal fun getAddFriendQuery(state: MutableState<String>): String {
    return state.value
}

internal fun getAddFriendHits(state: MutableState<List<DirectoryHit>>): List<DirectoryHit> {
    return state.value
}

private fun isAddFriendSearching(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAddFriendSearching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAddFriendScanning(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAddFriendScanning(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAddFriendDialogShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAddFriendDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getAddFriendBusyJid(state: MutableState<String>): String {
    return state.value
}

// Sends a friend request for the hit unless another request is still running,
// then marks the hit as friend or pending in the hit list.
internal fun requestAddFriend(
    scope: CoroutineScope,
    busyJid: MutableState<String>,
    xmpp: () -> XmppSession?,
    onFriendsChanged: () -> Unit,
    context: Context,
    repo: AccountRepository,
    hits: MutableState<List<DirectoryHit>>,
    hit: DirectoryHit
) {
    // Ignores a second request while another is still running. The busy jid is set before
    // launching, so a quick double tap cannot start two requests.
    if (getAddFriendBusyJid(busyJid).isNotEmpty()) return
    setAddFriendBusyJid(busyJid, hit.jid)
    scope.launch {
        // The request is sent by the hit's email, not its jid. The jid is used only to find the
        // row to update.
        val result = withContext(Dispatchers.IO) { repo.requestFriend(hit.email) }
        when (result) {
            is FriendAddResult.Accepted -> {
                // Accepted means the peer is already a friend. The session is told to confirm
                // before the row is marked friend, and with no session the server result still
                // updates the row.
                xmpp()?.confirmFriend(result.peerJid, result.name)
                onFriendsChanged()
                setAddFriendHits(hits, getAddFriendHits(hits).map { if (it.jid == hit.jid) it.copy(friend = true) else it })
                showToast(context, "${result.name} 已通过好友申请")
                setAddFriendBusyJid(busyJid, "")
            }
            is FriendAddResult.Pending -> {
                // Pending sends only a subscription signal and marks the row pending.
                // onFriendsChanged is not called because the friend list has not changed yet.
                xmpp()?.signalSubscribe(result.peerJid)
                setAddFriendHits(hits, getAddFriendHits(hits).map { if (it.jid == hit.jid) it.copy(pending = true) else it })
                showToast(context, "已向 ${result.name} 发送好友申请，等待对方验证")
                setAddFriendBusyJid(busyJid, "")
            }
            is FriendAddResult.Failure -> {
                // A failure that reports the pair as already friends still marks the row as
                // friend, so the row reflects the real relation while the server's message is
                // shown.
                if (result.already) {
                    setAddFriendHits(hits, getAddFriendHits(hits).map { if (it.jid == hit.jid) it.copy(friend = true) else it })
                }
                showToast(context, result.message)
                setAddFriendBusyJid(busyJid, "")
            }
        }
    }
}

// The create-room screen: title, topic/ID/info fields, the public toggle, and the create
// action that talks to the platform via the repository and `MucProvisioner`.

@Composable
fun CreateRoomScreen(
    kind: String,
    repo: AccountRepository,
    xmpp: () -> XmppSession?,
    nick: String,
    onBack: () -> Unit,
    onCreated: (DialogDto) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val group = kind == "group"
    val chatroom = kind == "chatroom"
    var title by remember { mutableStateOf("") }
    var handle by remember { mutableStateOf("") }
    var topic by remember { mutableStateOf("") }
    var about by remember { mutableStateOf("") }
    // Defaults to public. Only groups and channels read it, and it becomes the kind string public
    // or private passed to MucProvisioner.
    var isPublic by remember { mutableStateOf(true) }
    var handleError by remember { mutableStateOf("") }
    // Kept as a MutableState object, not a delegated var, so the launched coroutine and the click
    // guard read the same current value.
    val busy = remember { mutableStateOf(false) }
    // A blank ID counts as valid, because the ID is optional.
    val handleLiveOk = handle.isBlank() || AccountParsers.isHandleValid(handle)
    val name = when {
        chatroom -> "新建聊天室"
        group -> "新建群聊"
        else -> "新建频道"
    }
    DeckScaffold(topBar = { DeckTopBar(name, onBack) }, contentPadding = PaddingValues(12.dp)) {
        SideCard(contentPadding = PaddingValues(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 24.dp)) {
            TextField(
                value = title,
                onValueChange = { title = it },
                label = { Text(if (chatroom) "聊天室名" else if (group) "群名" else "频道名") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            if (!chatroom) {
                Spacer(Modifier.height(10.dp))
                TextField(
                    value = topic,
                    onValueChange = { topic = it },
                    label = { Text("简介（可选）") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
            }
            Spacer(Modifier.height(10.dp))
            TextField(
                value = handle,
                onValueChange = { handle = it.replace(" ", ""); handleError = "" },
                label = { Text("自定义 ID（可选）") },
                leadingIcon = if (handle.isBlank() || handleLiveOk) null else {
                    { Text("格式不正确", color = MaterialTheme.colorScheme.error) }
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            if (chatroom) {
                Spacer(Modifier.height(10.dp))
                TextField(
                    value = about,
                    onValueChange = { about = it },
                    label = { Text("简介（可选，成员界面可看到）") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
            } else {
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    androidx.compose.material3.Switch(checked = isPublic, onCheckedChange = { isPublic = it })
                    Spacer(Modifier.width(8.dp))
                    Text(if (isPublic) "公开，任何人可加入" else "私有，仅成员加入")
                }
            }
            Spacer(Modifier.height(18.dp))
            SideActionRow {
                ChatScreenButton(label = "取消", onClick = onBack)
                ChatScreenButton(
                    label = if (busy.value) "创建中" else "创建",
                    onClick = {
                        if (title.isBlank() || busy.value) return@ChatScreenButton
                        val idText = handle.trim()
                        if (idText.isNotEmpty() && !AccountParsers.isHandleValid(idText)) {
                            // Shown for any non-blank ID that fails AccountParsers.isHandleValid.
                            // The rules in the text describe what that check accepts, so the two
                            // must be changed together.
                            handleError = "自定义 ID 需要 3 到 32 位，由英文字母、数字、.、_、- 组成，并且至少有一个字母"
                            showToast(context, handleError)
                            return@ChatScreenButton
                        }
                        handleError = ""
                        busy.value = true
                        scope.launch {
                            when (val res = withContext(Dispatchers.IO) {
                                if (chatroom) {
                                    // Chatrooms go through the repository with the title, the
                                    // ID and the about text (the chatroom form has no topic).
                                    repo.createChatroom(title.trim(), idText, topic.trim(), about.trim())
                                } else {
                                    // Prefers the session passed in and falls back to
                                    // XmppSession.current(). With neither, the call fails with a
                                    // connection message before any room work starts.
                                    val x = xmpp() ?: XmppSession.current()
                                        ?: return@withContext CreateResult.Failure("未连接服务，请稍后再试")
                                    val kind2 = if (isPublic) "public" else "private"
                                    val r = MucProvisioner.createRoom(
                                        xmpp = x,
                                        repo = repo,
                                        myFullJid = "$nick@${BuildConfig.XMPP_DOMAIN}",
                                        name = title.trim(),
                                        kind = kind2,
                                        customHandle = idText,
                                        // Groups and channels type their 简介 into the topic field.
                                        aboutText = topic.trim(),
                                        group = group,
                                    )
                                    // After a successful group or channel creation, the dialog is
                                    // also registered with the repository as a muc entry named
                                    // with a # prefix. runCatching keeps a failure here from
                                    // turning the successful creation into an error.
                                    if (r is CreateResult.Ok && r.dialog != null) {
                                        runCatching {
                                            repo.addDialog(
                                                r.dialog.handle,
                                                r.dialog.title, "muc",
                                                "#${r.dialog.handle}",
                                            )
                                        }
                                    }
                                    r
                                }
                            }) {
                                is CreateResult.Ok -> {
                                    busy.value = false
                                    // The success toast depends on the kind and the public flag.
                                    // Only a public group mentions that 麒麟管家 will join the room.
                                    showToast(context, if (chatroom) "聊天室已创建" else if (group && isPublic) "公开群已创建，麒麟管家会进入房间" else if (group) "群聊已创建" else if (isPublic) "公开频道已创建" else "私有频道已创建")
                                    onCreated(res.dialog)
                                }
                                is CreateResult.Failure -> {
                                    busy.value = false
                                    // Failure.handle marks an error caused by the ID, and only
                                    // then is handleError set from the server message.
                                    if (res.handle) handleError = res.message
                                    showToast(context, res.message)
                                }
                            }
                        }
                    },
                )
            }
        }
    }
}

/**
 * Lists incoming and outgoing friend requests in two cards. It loads on entry and again on each
 * signal, and fetches further pages as the user scrolls near the end. Accept and decline go
 * through the helpers below, which reload both lists when they finish.
 */
@Composable
fun FriendRequestsScreen(
  repo: FriendRequestsRepository,
  xmpp: () -> XmppSession?,
  token: String?,
  onBack: () -> Unit,
  onOpenPeer: (FriendRequestDto) -> Unit = {},
  signals: SharedFlow<Unit>? = null,
  onChanged: () -> Unit = {},
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val incoming = remember { mutableStateOf<List<FriendRequestDto>>(emptyList()) }
  val outgoing = remember { mutableStateOf<List<FriendRequestDto>>(emptyList()) }
  val incomingHasMore = remember { mutableStateOf(false) }
  val outgoingHasMore = remember { mutableStateOf(false) }
  val loadingMore = remember { mutableStateOf(false) }
  // busyId and busyAction name the request and the action in progress, so IncomingRequestsContent
  // can mark that one row. Both are empty when nothing is in progress.
  val busyId = remember { mutableStateOf("") }
  val busyAction = remember { mutableStateOf("") }
  val scrollState = rememberScrollState()
  val loadMoreDistancePx = with(LocalDensity.current) { 80.dp.toPx() }

  // First load with the repository's default arguments. It replaces both lists and both has-more
  // flags.
  LaunchedEffect(Unit) { reloadFriendRequests(repo, incoming, outgoing, incomingHasMore, outgoingHasMore) }
  LaunchedEffect(signals) {
    // Each signal runs a full reload. Because collect is sequential, a burst of signals gives one
    // reload after another, never two at once.
    signals?.collect { reloadFriendRequests(repo, incoming, outgoing, incomingHasMore, outgoingHasMore) }
  }

  // Loads further pages as the list nears its end, until neither list has more or a page comes back empty.
  LaunchedEffect(incomingHasMore.value, outgoingHasMore.value) {
    if (!incomingHasMore.value && !outgoingHasMore.value) return@LaunchedEffect
    var incomingCursor: List<FriendRequestDto>
    var outgoingCursor: List<FriendRequestDto>
    var incomingMore: Boolean
    var outgoingMore: Boolean
    while (true) {
      // Takes the current lists by reference. The identity check after the fetch relies on these
      // exact objects.
      incomingCursor = incoming.value
      outgoingCursor = outgoing.value
      incomingMore = incomingHasMore.value
      outgoingMore = outgoingHasMore.value
      if (!incomingMore && !outgoingMore) break
      withFrameNanos { }
      // A list with no scroll range (maxValue 0 or less) counts as near the end, so a short list
      // keeps loading until it fills the screen or runs out.
      val nearEnd = scrollState.maxValue - scrollState.value <= loadMoreDistancePx || scrollState.maxValue <= 0
      // Wait until the user has scrolled close enough to the end.
      if (!nearEnd) {
        snapshotFlow { scrollState.maxValue - scrollState.value }.first { it <= loadMoreDistancePx }
      }
      loadingMore.value = true
      val page =
        withContext(Dispatchers.IO) {
          // Both lists are fetched in one call, and each list with more continues at its current
          // size. For example, with 30 incoming rows and more to come and 12 outgoing rows with
          // none, the offsets are 30 and 0.
          loadPage(repo, incomingMore, incomingCursor, outgoingMore, outgoingCursor)
        }
      // A reload during the fetch replaced the lists, so this page no longer matches them.
      if (incoming.value !== incomingCursor || outgoing.value !== outgoingCursor) {
        loadingMore.value = false
        continue
      }
      if (incomingMore) {
        val existing = incomingCursor.map { it.id }.toSet()
        // New rows are added after the existing ones, skipping ids already present, so a row that
        // shifted between pages is not shown twice.
        incomingCursor = incomingCursor + page.incoming.filterNot { it.id in existing }
        incomingMore = page.incomingHasMore
        incoming.value = incomingCursor
        incomingHasMore.value = incomingMore
      }
      if (outgoingMore) {
        val existing = outgoingCursor.map { it.id }.toSet()
        outgoingCursor = outgoingCursor + page.outgoing.filterNot { it.id in existing }
        outgoingMore = page.outgoingHasMore
        outgoing.value = outgoingCursor
        outgoingHasMore.value = outgoingMore
      }
      loadingMore.value = false
      // A page that is empty while the list was still marked as having more ends the loop, so a
      // server that keeps saying there is more cannot cause an endless fetch.
      if (incomingMore && page.incoming.isEmpty()) break
      // The outgoing empty-page check applies only once incoming has no more, so an empty outgoing
      // page does not end incoming paging.
      if (outgoingMore && page.outgoing.isEmpty() && !incomingMore) break
    }
  }

  DeckScaffold(
    topBar = { DeckTopBar("好友申请", onBack) },
    contentPadding = PaddingValues(start = 8.dp, top = 4.dp, end = 8.dp, bottom = 8.dp),
    scrollState = scrollState,
  ) {
    SectionLabel("待处理的好友申请", listAdjacency = 8.dp)
    RequestsCard {
      IncomingRequestsContent(
        incoming = incoming,
        token = token,
        onOpenPeer = onOpenPeer,
        scope = scope,
        repository = repo,
        xmpp = xmpp,
        context = context,
        onChanged = onChanged,
        busyId = busyId,
        busyAction = busyAction,
        outgoing = outgoing,
        incomingMore = incomingHasMore,
        outgoingMore = outgoingHasMore,
      )
    }
    SectionLabel("待对方验证的申请")
    RequestsCard { OutgoingRequestsContent(outgoing, token) }
    if (loadingMore.value) {
      // Shown only while a later page is in flight. The first load and reloads show no loading
      // text.
      Text("加载中…", color = Color(0xFF667085), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
    }
  }
}

/** Rows asked for per friend-request page. */
private const val QILIN_FRIEND_REQUEST_BATCH_SIZE = 30

/** Fetches the next page of each list that still has more. */
private suspend fun loadPage(
  repo: FriendRequestsRepository,
  incomingHasMore: Boolean,
  incoming: List<FriendRequestDto>,
  outgoingHasMore: Boolean,
  outgoing: List<FriendRequestDto>,
): FriendRequestsRepository.Bundle {
  // A failed fetch yields no items and a false has-more flag, so an error ends paging for that
  // list instead of retrying. Each list that still has more continues at its shown row count.
  return repo.load(
    incomingOffset = if (incomingHasMore) incoming.size else 0,
    outgoingOffset = if (outgoingHasMore) outgoing.size else 0,
    limit = QILIN_FRIEND_REQUEST_BATCH_SIZE,
  )
}

internal fun incomingRequestsValue(state: MutableState<List<FriendRequestDto>>): List<FriendRequestDto> = state.value
internal fun outgoingRequestsValue(state: MutableState<List<FriendRequestDto>>): List<FriendRequestDto> = state.value
private fun incomingHasMoreValue(state: MutableState<Boolean>): Boolean = state.value
private fun setIncomingHasMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun outgoingHasMoreValue(state: MutableState<Boolean>): Boolean = state.value
private fun setOutgoingHasMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun loadingValue(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun busyIdValue(state: MutableState<String>): String = state.value
internal fun busyActionValue(state: MutableState<String>): String = state.value

/**
 * Replaces both lists and both flags from a fresh first page. The new list objects also make any
 * paging fetch in flight discard its result.
 */
internal suspend fun reloadFriendRequests(
    repository: FriendRequestsRepository,
    incoming: MutableState<List<FriendRequestDto>>,
    outgoing: MutableState<List<FriendRequestDto>>,
    incomingHasMore: MutableState<Boolean>,
    outgoingHasMore: MutableState<Boolean>
) {
    // Any exception from load is not caught here and goes up to the caller's coroutine.
    val pageData = withContext(Dispatchers.IO) { repository.load() }
    setIncomingRequests(incoming, pageData.incoming)
    setOutgoingRequests(outgoing, pageData.outgoing)
    setIncomingHasMore(incomingHasMore, pageData.incomingHasMore)
    setOutgoingHasMore(outgoingHasMore, pageData.outgoingHasMore)
}

/**
 * Runs accept or any other action on one request, allowing one at a time. It shows the outcome,
 * then reloads both lists and calls onChanged whatever the outcome.
 */
internal fun actOnFriendRequest(
    scope: CoroutineScope,
    busyId: MutableState<String>,
    busyAction: MutableState<String>,
    xmpp: () -> XmppSession?,
    context: Context,
    onChanged: () -> Unit,
    repository: FriendRequestsRepository,
    incoming: MutableState<List<FriendRequestDto>>,
    outgoing: MutableState<List<FriendRequestDto>>,
    incomingHasMore: MutableState<Boolean>,
    outgoingHasMore: MutableState<Boolean>,
    request: FriendRequestDto,
    action: String
) {
    // Only one request action may run at a time.
    if (busyIdValue(busyId).isNotEmpty()) return
    setBusyId(busyId, request.id)
    setBusyAction(busyAction, action)
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            runFriendRequestAction(repository, request, action)
        }
        when {
            // Only the exact string accept counts as accepting. Every other action that returns Ok
            // is treated as a decline and sends declineFriend.
            result == FriendRequestsRepository.ActionResult.Ok && action == "accept" -> {
                xmpp()?.confirmFriend(request.jid, request.name)
                showToast(context, "已通过 ${request.name} 的好友申请")
            }
            result == FriendRequestsRepository.ActionResult.Ok -> {
                xmpp()?.declineFriend(request.jid)
                showToast(context, "已拒绝 ${request.name}")
            }
            // Expired gets its own message for both accept and decline. Any other result gets a
            // message that depends on the action.
            result == FriendRequestsRepository.ActionResult.Expired -> {
                showToast(context, "申请已过期或已拒绝")
            }
            action == "accept" -> {
                showToast(context, "没有通过这份申请")
            }
            else -> {
                showToast(context, "没有拒绝这份申请")
            }
        }
        // The busy marks are cleared only after the reload. The row therefore keeps its busy state
        // until the lists reflect the action.
        reloadFriendRequests(repository, incoming, outgoing, incomingHasMore, outgoingHasMore)
        onChanged()
        setBusyId(busyId, "")
        setBusyAction(busyAction, "")
    }
}

@Composable
internal fun RequestsCard(content: @Composable () -> Unit) {
    // Modifier order matters here. The outer 4dp bottom padding lies outside the card, clip comes
    // before background so the white fill has rounded corners, and the last padding insets the
    // content inside the card.
    Column(
        modifier = Modifier
            .padding(bottom = 4.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

// ─── Social-screen shared components ─────────────────────────────────────────

@Composable
private fun TopbarIconButton(
    image: ImageVector, contentDescription: String, onClick: () -> Unit
) {
    // A 40dp circle holding a 20dp icon, with the click role and description given through
    // qilinClickable on the box.
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(WebColors.slate100, CircleShape)
            .qilinClickable(role = Role.Button, contentDescription = contentDescription, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon passes null, so the description given to qilinClickable on the box is the only
        // one set here.
        Icon(image, contentDescription = null, tint = WebColors.ink, modifier = Modifier.size(20.dp))
    }
}

// Centered hint text shown when a request list is empty.
@Composable
internal fun RequestsEmpty(text: String) {
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 14.dp),
        color = WebColors.hint,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp
    )
}

@Composable
internal fun RequestRow(
    row: FriendRequestDto,
    status: String,
    last: Boolean,
    token: String?,
    onClick: (() -> Unit)?,
    actions: (@Composable () -> Unit)? = null
) {
    // One request row: avatar, name and status on the left, with an optional actions slot on the
    // right.
    Column {
        // A row without an `onClick` is rendered read-only, without a clickable modifier.
        Row(
            modifier = Modifier.padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                    .padding(start = 0.dp, top = 9.dp, end = 8.dp, bottom = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                QilinAvatar(
                    name = row.name,
                    jid = row.jid.ifBlank { row.id },
                    token = token
                )
                Spacer(Modifier.width(10.dp))
                // Name and status are each limited to one line, so long values cannot change the
                // row height.
                Column(
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(
                        row.name,
                        color = WebColors.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 20.sp,
                        maxLines = 1
                    )
                    Text(
                        status,
                        color = WebColors.hint,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        maxLines = 1
                    )
                }
            }
            // A null actions slot draws nothing, which suits rows such as outgoing requests that
            // have no buttons.
            actions?.invoke()
        }
        // 1dp divider, indented past the avatar; omitted after the last row.
        if (!last) {
            // The 58dp start inset lines the divider up with the text column rather than the
            // avatar.
            Box(
                Modifier
                    .padding(start = 58.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(WebColors.rowLine)
            )
        }
    }
}

// State setters used by the social screens, and the restart helpers that re-invoke a screen
// with the same arguments when its recompose scope is restarted.

private fun setContactsFirstIndex(state: MutableIntState, value: Int) {
    // Writes intValue directly, the primitive form of MutableIntState.
    state.intValue = value
}

private fun setContactsSecondIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setContactsThirdIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setAddFriendFirstText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAddFriendHits(state: MutableState<List<DirectoryHit>>, hits: List<DirectoryHit>) {
    // Replaces the list as a whole. A new list is assigned for each change instead of changing the
    // old one in place.
    state.value = hits
}

private fun setAddFriendBusyJid(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setCreateRoomFirstText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setCreateRoomSecondText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setCreateRoomThirdText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setCreateRoomFourthText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setCreateRoomFifthText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setIncomingRequests(
    state: MutableState<List<FriendRequestDto>>,
    requests: List<FriendRequestDto>,
) {
    state.value = requests
}

private fun setOutgoingRequests(
    state: MutableState<List<FriendRequestDto>>,
    requests: List<FriendRequestDto>,
) {
    state.value = requests
}

private fun setBusyId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBusyAction(state: MutableState<String>, value: String) {
    state.value = value
}

@Composable
private fun restartAddFriendScreen(
    repository: AccountRepository,
    sessionProvider: () -> XmppSession,
    query: String,
    onBack: () -> Unit,
    onResult: (DirectoryHit) -> Unit,
    onAdded: () -> Unit,
    changed: Int,
    mask: Int,
    composer: Composer,
    force: Int,
): Unit {
    // Re-enters the screen with the arguments it was first called with; the changed flags and the
    // default mask are left to the compose runtime.
    AddFriendScreen(repository, sessionProvider, query, onBack, onResult, onAdded)
    return Unit
}

@Composable
private fun restartContactsScreen(
    contacts: List<ContactRow>,
    query: String,
    presence: Map<String, PeerPresence>,
    onAddFriend: () -> Unit,
    onOpenChat: (ContactRow) -> Unit,
    onRequests: () -> Unit,
    onCreateRoom: () -> Unit,
    onSettings: () -> Unit,
    onBack: () -> Unit,
    changed: Int,
    mask: Int,
    composer: Composer,
    force: Int,
): Unit {
    // Same restart pattern.
    ContactsScreen(contacts, query, presence, onAddFriend, onOpenChat, onRequests, onCreateRoom, onSettings, onBack)
    return Unit
}

@Composable
private fun restartCreateRoomScreen(
    title: String,
    repository: AccountRepository,
    sessionProvider: () -> XmppSession,
    roomName: String,
    onBack: () -> Unit,
    onCreated: (DialogDto) -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
): Unit {
    // This screen has no defaulted parameters.
    CreateRoomScreen(title, repository, sessionProvider, roomName, onBack, onCreated)
    return Unit
}

@Composable
private fun restartFriendRequestsScreen(
    repository: FriendRequestsRepository,
    sessionProvider: () -> XmppSession,
    query: String,
    onBack: () -> Unit,
    onOpen: (FriendRequestDto) -> Unit,
    events: SharedFlow<Unit>,
    onRefresh: () -> Unit,
    changed: Int,
    mask: Int,
    composer: Composer,
    force: Int,
): Unit {
    // query fills the token slot, events becomes the signals flow and onRefresh becomes onChanged.
    // The remaining parameters are ignored.
    FriendRequestsScreen(repository, sessionProvider, query, onBack, onOpen, events, onRefresh)
    return Unit
}

@Composable
private fun restartRequestRow(
    dto: FriendRequestDto,
    name: String,
    outgoing: Boolean,
    subtitle: String,
    onAction: () -> Unit,
    trailing: @Composable () -> Unit,
    changed: Int,
    mask: Int,
    composer: Composer,
    force: Int,
): Unit {
    // The trailing slot lambda is replayed as given.
    RequestRow(dto, name, outgoing, subtitle, onAction, trailing)
    return Unit
}

@Composable
private fun restartRequestsCard(
    content: @Composable () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
): Unit {
    // Only the content lambda is replayed.
    RequestsCard(content)
    return Unit
}

@Composable
private fun restartRequestsEmpty(
    message: String,
    changed: Int,
    composer: Composer,
    force: Int,
): Unit {
    // Only the message is passed on. The other parameters are ignored.
    RequestsEmpty(message)
    return Unit
}
