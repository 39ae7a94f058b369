/*
 * Adds people to a group or channel in one of two ways. In "friends" mode, friends who are not yet
 * members are loaded, shown in pages that grow as the list nears its end, ticked, and then invited
 * in a single repository call. Otherwise a debounced directory search fetches pages while the list
 * nears its end. Each result's invite creates a private invite and sends its card as a one-to-one
 * message. Network work runs on the IO dispatcher, with results reported through toasts.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import im.qilin.app.data.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/** Friends shown per step of the invite picker. */
private const val INVITE_PAGE_SIZE = 20

/**
 * Invites people into a group or channel from its member page. In "friends" mode (public groups)
 * friends are ticked and added directly; in "users" mode (private groups and channels) a user is
 * searched in the directory and sent a one-to-one invite card in a private chat.
 */
@Composable
internal fun ChatInfoInvite(
    mode: String,
    kind: String,
    dialogId: String,
    repo: ChatRepository,
    shareOrigin: String,
    token: String?,
    remaining: () -> Int,
    onDone: () -> Unit,
) {
    // Any mode other than "friends" goes to the directory search.
    if (mode == "friends") InviteFriendsPicker(dialogId, repo, token, remaining, onDone)
    else InviteUserSearch(kind, dialogId, repo, shareOrigin, remaining)
}

/** G4: tick friends who are not members yet and invite them in one call. */
@Composable
private fun InviteFriendsPicker(
    dialogId: String,
    repo: ChatRepository,
    token: String?,
    remaining: () -> Int,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val friends = remember { mutableStateOf<List<ChatRepository.InvitePerson>>(emptyList()) }
    val members = remember { mutableStateOf<Set<String>>(emptySet()) }
    val loaded = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Starts at one page; the count is handed to the scroll collector together with the visible
    // list, threshold and page size.
    val shown = remember { mutableIntStateOf(INVITE_PAGE_SIZE) }
    val busy = remember { mutableStateOf(false) }
    // The distance-to-end threshold is 80dp turned into pixels for the current density.
    val threshold = with(LocalDensity.current) { 80.dp.toPx() }
    LaunchedEffect(dialogId) {
        val (all, inRoom) = withContext(Dispatchers.IO) {
            loadInvitePickerState(repo::listFriends) { repo.groupMemberJids(dialogId) }
        }
        friends.value = all
        members.value = inRoom
        loaded.value = true
    }
    // Current members are filtered out on every recomposition, so the list stays correct once both
    // loads have landed.
    val visible = friends.value.filter { it.jid !in members.value }
    // Restarted when the visible count changes, so the collector works with the current list;
    // snapshotFlow emits whenever remaining() reads a new value.
    LaunchedEffect(visible.size) {
        snapshotFlow { remaining() }.collect(InvitePickerCollector<Int>(visible, threshold, INVITE_PAGE_SIZE, shown))
    }
    // The same empty state covers loading and nothing to invite; loaded tells the two apart.
    if (visible.isEmpty()) {
        SearchHint(if (loaded.value) "没有可邀请的好友" else "加载中…")
        return
    }
    ListCard {
        val rows = visible.take(shown.intValue)
        rows.forEachIndexed { index, p ->
            CardDialogRow(
                name = p.name,
                sub = if (p.publicId.isNotBlank()) "@${p.publicId}" else p.email,
                seed = p.jid,
                avatar = p.avatar,
                planKey = p.planKey,
                last = index == rows.lastIndex,
                token = token,
                onClick = {
                    selected.value = if (p.jid in selected.value) selected.value - p.jid else selected.value + p.jid
                },
                trailing = { InvitePickerCheck(p, selected) },
            )
        }
    }
    Spacer(Modifier.height(14.dp))
    OutlinePill("邀请 (${selected.value.size})", WebColors.green, {
        // The busy guard drops repeated taps while a request is in flight.
        if (busy.value) return@OutlinePill
        busy.value = true
        scope.launch {
            // Sends whatever is ticked when the IO block runs; on success the selection is cleared
            // before onDone is called.
            val res = withContext(Dispatchers.IO) { repo.inviteGroupFriends(dialogId, selected.value.toList()) }
            busy.value = false
            res.fold(
                onSuccess = { invited ->
                    showToast(context, "已邀请 ${invited.size} 位好友")
                    selected.value = emptySet()
                    onDone()
                },
                onFailure = { e -> showToast(context, e.message ?: "邀请失败") },
            )
        }
    }, loading = busy.value, loadingText = "邀请中…")
}

/** G5: search the directory and send a private invite card to one user at a time. */
@Composable
private fun InviteUserSearch(
    kind: String,
    dialogId: String,
    repo: ChatRepository,
    shareOrigin: String,
    remaining: () -> Int,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    val query = remember { mutableStateOf("") }
    val rows = remember { mutableStateOf<List<ChatRepository.InvitePerson>>(emptyList()) }
    val members = remember { mutableStateOf<Set<String>>(emptySet()) }
    val busyJid = remember { mutableStateOf("") }
    val threshold = with(LocalDensity.current) { 80.dp.toPx() }
    // Each change of the query cancels the previous run, clears the rows and waits 300ms before
    // the first request, so only a pause in typing reaches the server.
    LaunchedEffect(query.value) {
        val q = query.value.trim()
        rows.value = emptyList()
        if (q.isEmpty()) return@LaunchedEffect
        delay(300)
        // The accumulator is shared with userInvitePage, so each request sees what has already
        // been loaded.
        val acc = Ref.ObjectRef<List<ChatRepository.InvitePerson>>()
        acc.element = emptyList()
        while (true) {
            val page = withContext(Dispatchers.IO) {
                userInvitePage({ text, offset -> repo.searchDirectoryPage(text, offset) }, q, acc)
            }
            val seen = acc.element.map { it.jid }.toSet()
            // New results are deduplicated by jid against earlier pages, and the user's own
            // account is dropped.
            acc.element = acc.element + page.people.filter { it.jid !in seen && !repo.isSelfPeer(it.jid) }
            rows.value = acc.element
            // Stops when the server reports no more results or returns an empty page, so an empty
            // page cannot cause an endless loop.
            if (!page.hasMore || page.people.isEmpty()) break
            // Waiting one frame lets the new rows lay out before remaining() is checked; the loop
            // then suspends until the user scrolls within the threshold.
            withFrameNanos { }
            snapshotFlow { remaining() }.first { isWithinMoreThreshold(it, threshold) }
        }
    }
    val field = remember(focus, query) { UserInviteSearchField(focus, query) }
    Row { with(field) { Content() } }
    Spacer(Modifier.height(10.dp))
    if (rows.value.isEmpty()) {
        SearchHint(if (query.value.isBlank()) "输入麒麟号、自定义 ID、邮箱或用户名" else "没有找到这个用户")
        return
    }
    // Reports the outcome of each invite through done as "member", "sent" or "error".
    val onInviteUser: (ChatRepository.InvitePerson, (String) -> Unit) -> Unit = { person, done ->
        scope.launch {
            val created = withContext(Dispatchers.IO) { repo.createPrivateInvite(kind, dialogId, person.jid, shareOrigin) }
            created.fold(
                onSuccess = { invite ->
                    val card = invite.card
                    if (invite.already || card == null) {
                        showToast(context, "${invite.name} 已经是成员")
                        done("member")
                    } else {
                        // The invite card goes to the person as a one-to-one message.
                        val sent = withContext(Dispatchers.IO) {
                            repo.sendTextPreferXmpp(
                                dialogId = invite.jid,
                                peerJid = invite.jid,
                                text = card.url,
                                kind = "chat",
                                link = card,
                            )
                        }
                        // A send error shows the server's message, but done still reports "sent".
                        showToast(context, if (sent is ChatRepository.SendResult.Err) sent.message else "已向 ${invite.name} 发送邀请")
                        done("sent")
                    }
                },
                onFailure = { e ->
                    showToast(context, e.message ?: "邀请失败")
                    done("error")
                },
            )
        }
    }
    // The membership label depends on the kind: channels say "已订阅" and groups say "已在群内".
    val list = UserInviteSearchRows(rows, if (kind == "channel") "已订阅" else "已在群内", onInviteUser, members, busyJid)
    ListCard { with(list) { Content() } }
}
