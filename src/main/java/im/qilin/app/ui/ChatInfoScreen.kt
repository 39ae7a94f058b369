/*
 * Builds the info page for a one-to-one chat, group, channel or chatroom as one composable that
 * owns the shared state (title, avatar, mute flag, friend relation and the three kinds of room
 * metadata) and hands those MutableState holders down to its sub-pages. A launched effect fills
 * that state off the main thread whenever the dialog or kind changes, and the flags canManage,
 * isOwner, stranger and inviteMode are derived from it again on every recomposition. The page
 * holder switches between the main, edit, member and add-friend bodies. A title or avatar written
 * by one sub-page shows on the others because they all share the same holders. The member list
 * fetches further pages only after the user scrolls near its end.
 */
package im.qilin.app.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.R
import im.qilin.app.data.ChatRepository
import im.qilin.app.data.ChatroomDto
import im.qilin.app.data.PeerNames
import im.qilin.xmpp.PeerPresence
import im.qilin.xmpp.PresenceBook
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/** Mute periods offered for one member of a group or chatroom. */
private val memberMuteOptions = listOf(
    MemberMuteOption(10, "10 分钟"),
    MemberMuteOption(60, "1 小时"),
    MemberMuteOption(24 * 60, "1 天"),
    MemberMuteOption(0, "永久", forever = true),
)

/**
 * The info page of a chat, group, channel or chatroom. The main page shows the profile or room
 * details, the mute and auto-delete preferences and the leave/dissolve/remove actions; managers
 * get an edit page (title, ID, about, avatar and the room switches), rooms a member list, and
 * strangers a friend-request page.
 */
@Composable
fun ChatInfoScreen(
    dialogId: String,
    title: String,
    kind: String,
    peer: String,
    existingAvatar: String,
    isMuted: Boolean,
    repo: ChatRepository,
    peerNames: PeerNames,
    token: String?,
    shareOrigin: String,
    presence: PeerPresence?,
    people: Map<String, PeerPresence>,
    onBack: () -> Unit,
    onDrop: () -> Unit,
    onEditProfile: () -> Unit,
    onProfile: () -> Unit,
    onChat: (String, String) -> Unit,
    onVip: () -> Unit,
    onFocus: (String) -> Boolean,
    onCommentsEnabled: (Boolean) -> Unit,
    onAvatarChanged: (String) -> Unit,
    onNoteFriend: (String, Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The current sub-page lives in composition, so it starts on Main each time the screen enters
    // composition; sub-pages get this holder and set it back to Main themselves.
    val page = remember { mutableStateOf(InfoPage.Main) }
    // These are seeded once from the arguments because remember has no key, so a later change to
    // isMuted, title or existingAvatar is not picked up while the screen stays composed.
    val muted = remember { mutableStateOf(isMuted) }
    val displayTitle = remember { mutableStateOf(title) }
    val avatar = remember { mutableStateOf(existingAvatar) }
    // Null until a profile is known; the main page then falls through to the room metadata for its
    // detail rows.
    val peerProfile = remember { mutableStateOf<PeerNames.PeerProfile?>(null) }
    // Counted as a friend until the relation says otherwise, so no add button flashes up.
    val friend = remember { mutableStateOf(true) }
    // Set once a friend request has gone out, which clears stranger even though friend stays
    // false.
    val friendSent = remember { mutableStateOf(false) }
    // Each kind reads only its own holder below; a null holder means not loaded yet, and every
    // check against it falls back to false or an empty string.
    val groupMeta = remember { mutableStateOf<ChatRepository.GroupMeta?>(null) }
    val channelMeta = remember { mutableStateOf<ChatRepository.ChannelMeta?>(null) }
    val chatroomMeta = remember { mutableStateOf<ChatroomDto?>(null) }
    // A blank peer falls back to the dialog ID: with peer "" and dialogId "a@x", peerJid is "a@x".
    val peerJid = peer.ifBlank { dialogId }
    // Only a one-to-one chat can be with oneself; rooms are never self.
    val self = kind == "chat" && repo.isSelfPeer(peerJid)

    // Keyed on dialogId and kind, so opening another dialog runs the load again, while a
    // recomposition with the same keys does not.
    LaunchedEffect(dialogId, kind) {
        // The loader makes blocking network calls, so it runs on IO.
        withContext(Dispatchers.IO) {
            // The loader receives the state holders themselves rather than their current values.
            ChatInfoLoad(
                repo, dialogId, kind, peerNames, peer, self, onNoteFriend, muted, peerProfile, friend,
                displayTitle, avatar, groupMeta, channelMeta,
            ).invoke()
        }
        // The loader covers chats, groups and channels; chatroom details come from the room call.
        if (kind == "chatroom") {
            // Runs after the IO block returns, so chatroom details are requested only once the
            // general load has finished.
            reloadRoom(scope, onAvatarChanged, kind, repo, dialogId, chatroomMeta, displayTitle, avatar, groupMeta, channelMeta)
        }
    }

    // Management rights come only from the loaded metadata of the matching kind; a plain chat
    // never manages, and canManage stays false until that metadata arrives.
    val canManage = when (kind) {
        "group" -> groupMeta.value?.canManage == true
        "channel" -> channelMeta.value?.canManage == true
        "chatroom" -> chatroomMeta.value?.canManage == true
        else -> false
    }
    // orEmpty turns a missing or unloaded owner into an empty string, so isOwner below needs only
    // the blank check.
    val ownerId = when (kind) {
        "group" -> groupMeta.value?.ownerId
        "channel" -> channelMeta.value?.ownerId
        "chatroom" -> chatroomMeta.value?.ownerId
        else -> null
    }.orEmpty()
    // The blank check keeps an unloaded room, whose ownerId is empty, from counting as owned.
    val isOwner = ownerId.isNotBlank() && ownerId == repo.selfUserId()
    // A pending friend request already counts as no longer a stranger, as does the user's own
    // chat.
    val stranger = kind == "chat" && !self && !friend.value && !friendSent.value
    // Public groups take friends directly; private groups and channels get one-to-one invites.
    val canInvite = canManage || groupMeta.value?.membersCanInvite == true || channelMeta.value?.membersCanInvite == true
    // Trace: a public group where members may invite gives "friends"; a private group or a channel
    // gives "users"; a chatroom, or any room without invite rights, gives an empty string, which
    // hides the invite button on the member page.
    val inviteMode = when {
        !canInvite -> ""
        kind == "group" && groupMeta.value?.isPublic == true -> "friends"
        kind == "group" || kind == "channel" -> "users"
        else -> ""
    }

    // Sub-pages go back to the main page first.
    BackHandler(enabled = page.value != InfoPage.Main) { page.value = InfoPage.Main }
    // Groups and any unrecognised kind fall through to the last main-page title.
    val pageTitle = when (page.value) {
        InfoPage.Main -> if (kind == "chat") "聊天信息" else if (kind == "channel") "频道信息" else if (kind == "chatroom") "聊天室信息" else "群聊信息"
        InfoPage.Edit -> "编辑资料"
        InfoPage.Members -> if (kind == "channel") "订阅者" else "成员"
        InfoPage.AddFriend -> "添加好友"
    }
    // A picked room avatar is cropped first; the crop page replaces the whole info page until it finishes.
    val cropUri = remember { mutableStateOf<Uri?>(null) }
    // Shared with the edit page so its avatar button can show upload progress while the crop and
    // upload run.
    val avatarBusy = remember { mutableStateOf(false) }
    // While AvatarCropPage returns true the function returns before the scaffold, so nothing but
    // the crop page is drawn; its callback gets the cropped image and uploads it to the room.
    if (AvatarCropPage(cropUri, avatarBusy, scope) { jpeg ->
            uploadAndApplyRoomAvatar(repo, dialogId, jpeg, kind, context, avatarBusy, avatar, groupMeta, channelMeta, onAvatarChanged)
        }
    ) return
    // The scroll state is kept here because the member list measures its distance to the end from
    // it.
    val scroll = rememberScrollState()
    DeckScaffold(
        topBar = {
            DeckTopBar(pageTitle, { if (page.value != InfoPage.Main) page.value = InfoPage.Main else onBack() }) {
                // The bar actions get the page holder so an action can switch sub-pages, plus the
                // self and stranger flags.
                ChatInfoDeckTopBarActions(self, onEditProfile, canManage, page, stranger)
            }
        },
        contentPadding = PaddingValues(12.dp),
        scrollState = scroll,
    ) {
        // Every sub-page draws inside the same scrolling scaffold, and the top bar's back action
        // returns to Main before leaving the screen.
        when (page.value) {
            InfoPage.Main -> ChatInfoMain(
                dialogId, kind, peerJid, self, repo, token, presence, people, displayTitle, avatar,
                peerProfile, friend, muted, groupMeta, channelMeta, chatroomMeta, isOwner,
                onDrop, onProfile, onNoteFriend, onAvatarChanged, page, onFocus,
            )
            InfoPage.Edit -> ChatInfoEdit(
                dialogId, kind, repo, displayTitle, avatar, groupMeta, channelMeta, chatroomMeta, page,
                onAvatarChanged, onCommentsEnabled, cropUri, avatarBusy,
            )
            // Chatrooms are addressed by peerJid and other rooms by dialogId; the lambda reports
            // how many pixels are still scrollable below the viewport, for example 1200 max minus
            // 1150 scrolled gives 50.
            InfoPage.Members -> ChatInfoMembers(
                kind, if (kind == "chatroom") peerJid else dialogId, repo, token, canManage,
                { scroll.maxValue - scroll.value }, onChat, inviteMode, dialogId, shareOrigin,
            )
            // The add-friend page sets friendSent and page once the request has been sent.
            InfoPage.AddFriend -> ChatInfoAddFriend(dialogId, repo, peer, friendSent, page)
        }
    }
}

/** Header, details, preferences and actions of the info page. */
@Composable
private fun ChatInfoMain(
    dialogId: String,
    kind: String,
    peerJid: String,
    self: Boolean,
    repo: ChatRepository,
    token: String?,
    presence: PeerPresence?,
    people: Map<String, PeerPresence>,
    displayTitle: MutableState<String>,
    avatar: MutableState<String>,
    peerProfile: MutableState<PeerNames.PeerProfile?>,
    friend: MutableState<Boolean>,
    muted: MutableState<Boolean>,
    groupMeta: MutableState<ChatRepository.GroupMeta?>,
    channelMeta: MutableState<ChatRepository.ChannelMeta?>,
    chatroomMeta: MutableState<ChatroomDto?>,
    isOwner: Boolean,
    onDrop: () -> Unit,
    onProfile: () -> Unit,
    onNoteFriend: (String, Boolean) -> Unit,
    onAvatarChanged: (String) -> Unit,
    page: MutableState<InfoPage>,
    onFocus: (String) -> Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the key of the action awaiting confirmation ("unfriend", "block", "dissolve" or
    // "leave"); an empty string means no dialog is shown.
    val confirm = remember { mutableStateOf("") }
    // A single busy flag is shared by all action pills, so they all show loading together during
    // any confirmed action.
    val busy = remember { mutableStateOf(false) }
    // Blocks a second subscribe while the first is still running.
    val joining = remember { mutableStateOf(false) }
    val profile = peerProfile.value
    // A presence passed in by the caller wins; otherwise the peer is looked up in people by its
    // bare JID.
    val online = presence ?: people[PresenceBook.bare(peerJid)]
    // Example: a group with memberCount 12 shows "12 位成员"; a suspended profile overrides the
    // presence text; a chatroom shows its topic; an empty result hides the subtitle line below.
    val subtitle = when (kind) {
        "chat" -> if (profile?.suspended == true) "已注销" else PresenceBook.format(online)
        "group" -> groupMeta.value?.let { "${it.memberCount} 位成员" }.orEmpty()
        "channel" -> channelMeta.value?.let { "${it.subscriberCount} 位订阅者" }.orEmpty()
        else -> chatroomMeta.value?.topic.orEmpty()
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Only the user's own avatar is tappable, and it opens the profile.
        QilinAvatar(
            name = displayTitle.value,
            jid = peerJid,
            avatarUrl = avatar.value,
            size = 72.dp,
            fontSize = 26.sp,
            token = token,
            modifier = if (self) Modifier.clickable(onClick = onProfile) else Modifier,
        )
        Spacer(Modifier.height(10.dp))
        Text(displayTitle.value, color = WebColors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        if (subtitle.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = WebColors.hint, fontSize = 13.sp)
        }
    }
    // Details: 麒麟号, custom ID and the about text of the profile or room.
    val numId = profile?.numId ?: groupMeta.value?.numId ?: channelMeta.value?.numId ?: chatroomMeta.value?.numId
    val publicId = profile?.publicId ?: groupMeta.value?.handle ?: channelMeta.value?.handle ?: chatroomMeta.value?.publicId
    val about = profile?.bio ?: groupMeta.value?.about ?: channelMeta.value?.about ?: chatroomMeta.value?.about
    // The whole card is skipped when all three values are null or blank.
    if (!numId.isNullOrBlank() || !publicId.isNullOrBlank() || !about.isNullOrBlank()) {
        SideCard {
            if (!numId.isNullOrBlank()) SideInfoRow(R.drawable.ic_prof_num_id, WebColors.blue, numId, "麒麟号")
            if (!publicId.isNullOrBlank()) SideInfoRow(R.drawable.ic_prof_public_id, WebColors.blue, "@$publicId", "自定义 ID")
            if (!about.isNullOrBlank()) SideInfoRow(R.drawable.ic_prof_bio, WebColors.blue, about, if (kind == "chat") "简介" else "介绍", multiline = true)
        }
        Spacer(Modifier.height(12.dp))
    }
    // The preference card gets the mute holder and the dialog so it can switch mute for this chat.
    SideCard { SideCardContent(muted, scope, repo, dialogId, context, kind, peerJid) }
    Spacer(Modifier.height(12.dp))
    // The member link is only for rooms; a one-to-one chat has none.
    if (kind != "chat") {
        SideCard {
            SideNavRow(R.drawable.ic_nav_menu_group, WebColors.blue, if (kind == "channel") "订阅者" else "成员", divider = false) {
                page.value = InfoPage.Members
            }
        }
        Spacer(Modifier.height(18.dp))
    }
    // M10/C23: shared media, files and links; a tap jumps back to the message in the chat.
    SideCard { ChatInfoSideMedia(repo, dialogId, token, onFocus) }
    Spacer(Modifier.height(18.dp))
    // CH2: a channel that is not joined yet can be subscribed from here.
    if (kind == "channel" && channelMeta.value?.joined == false) {
        OutlinePill("订阅", WebColors.green, {
            // A tap while joining is ignored instead of starting a second request.
            if (joining.value) return@OutlinePill
            joining.value = true
            scope.launch {
                // Gets the joining flag and every room holder, so the result of the join can feed
                // back into this page.
                joinChannelAndReport(context, repo, dialogId, joining, scope, onAvatarChanged, kind, chatroomMeta, displayTitle, avatar, groupMeta, channelMeta)
            }
        }, loading = joining.value, loadingText = "订阅中…")
        Spacer(Modifier.height(10.dp))
    }
    when {
        // The branches are tried in order: a friend gets unfriend and block; another peer gets
        // block only; an owner gets dissolve; a group or joined channel gets leave. Self, a
        // chatroom member who is not owner, or a known-unjoined channel get no action.
        kind == "chat" && !self && friend.value -> {
            OutlinePill("删除好友", WebColors.danger, { confirm.value = "unfriend" }, loading = busy.value)
            Spacer(Modifier.height(10.dp))
            OutlinePill("加入黑名单", WebColors.danger, { confirm.value = "block" }, loading = busy.value)
        }
        kind == "chat" && !self -> OutlinePill("加入黑名单", WebColors.danger, { confirm.value = "block" }, loading = busy.value)
        kind != "chat" && isOwner -> OutlinePill(if (kind == "channel") "解散频道" else if (kind == "chatroom") "解散聊天室" else "解散群聊", WebColors.danger, { confirm.value = "dissolve" }, loading = busy.value)
        // An unloaded channel still shows leave, because null != false holds.
        kind == "group" || (kind == "channel" && channelMeta.value?.joined != false) ->
            OutlinePill(if (kind == "channel") "退订频道" else "退出群聊", WebColors.danger, { confirm.value = "leave" }, loading = busy.value)
    }
    // The chosen action is read before the dialog can clear confirm, so the confirm button still
    // acts on it.
    val ask = confirm.value
    if (ask.isNotEmpty()) {
        val name = displayTitle.value
        // Dismissing or cancelling only clears confirm and starts nothing.
        AlertDialog(
            onDismissRequest = { confirm.value = "" },
            text = {
                Text(
                    when (ask) {
                        "unfriend" -> "确定删除好友「$name」？\n删除后双方好友关系解除，需重新申请才能恢复。"
                        "block" -> "确定把「$name」加入黑名单？对方将无法给你发消息。"
                        "dissolve" -> "确定解散「$name」？所有成员都会被移出，且无法恢复。"
                        else -> "确定退出「$name」？"
                    },
                    color = WebColors.ink,
                    fontSize = 15.sp,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = ""
                    busy.value = true
                    scope.launch {
                        // ask was captured before confirm was cleared above, so the branch still
                        // sees the chosen action.
                        when (ask) {
                            "dissolve" -> confirmDissolveRoom(context, kind, dialogId, displayTitle, repo, onDrop)
                            "unfriend" -> {
                                // The repository call runs on IO; its Result decides the toast and
                                // whether local state changes.
                                val res = withContext(Dispatchers.IO) { repo.removeFriend(peerJid) }
                                if (res.isSuccess) {
                                    // The caller is told first, then friend turns false, which
                                    // moves this page to the non-friend branch and makes stranger
                                    // true.
                                    onNoteFriend(peerJid, false)
                                    friend.value = false
                                    showToast(context, "已删除好友")
                                } else showToast(context, res.exceptionOrNull()?.message ?: "没有删除好友")
                            }
                            "block" -> {
                                // Blocking leaves friend unchanged; only a toast reports the
                                // result.
                                val res = withContext(Dispatchers.IO) { repo.setBlocked(dialogId, peerJid, name, true) }
                                showToast(context, if (res.isSuccess) "已加入黑名单" else res.exceptionOrNull()?.message ?: "没有加入黑名单")
                            }
                            else -> {
                                // The else branch covers "leave", and the channel or group call is
                                // picked by kind.
                                val res = withContext(Dispatchers.IO) { if (kind == "channel") repo.leaveChannel(dialogId) else repo.leaveGroup(dialogId) }
                                if (res.isSuccess) {
                                    showToast(context, if (kind == "channel") "已退订「$name」" else "已退出「$name」")
                                    // The dialog is dropped only after a successful leave; a
                                    // failure keeps the page and shows the error text.
                                    onDrop()
                                } else showToast(context, res.exceptionOrNull()?.message ?: "操作失败")
                            }
                        }
                        // Cleared after every branch, whether the call succeeded or failed.
                        busy.value = false
                    }
                }) { Text("确定", color = WebColors.danger) }
            },
            dismissButton = { TextButton(onClick = { confirm.value = "" }) { Text("取消") } },
        )
    }
}

/** The managers' edit page: title, custom ID, topic (chatrooms), about, avatar and switches. */
@Composable
private fun ChatInfoEdit(
    dialogId: String,
    kind: String,
    repo: ChatRepository,
    displayTitle: MutableState<String>,
    avatar: MutableState<String>,
    groupMeta: MutableState<ChatRepository.GroupMeta?>,
    channelMeta: MutableState<ChatRepository.ChannelMeta?>,
    chatroomMeta: MutableState<ChatroomDto?>,
    page: MutableState<InfoPage>,
    onAvatarChanged: (String) -> Unit,
    onCommentsEnabled: (Boolean) -> Unit,
    cropUri: MutableState<Uri?>,
    avatarBusy: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Drafts are seeded once from the current values; remember has no key, so metadata arriving
    // after the page opens does not refill them.
    val nextTitle = remember { mutableStateOf(displayTitle.value) }
    val nextHandle = remember {
        // The draft ID comes from the group handle, channel handle or chatroom publicId, in that
        // order, else empty.
        mutableStateOf(groupMeta.value?.handle ?: channelMeta.value?.handle ?: chatroomMeta.value?.publicId ?: "")
    }
    val nextTopic = remember { mutableStateOf(chatroomMeta.value?.topic.orEmpty()) }
    val nextAbout = remember {
        mutableStateOf(groupMeta.value?.about ?: channelMeta.value?.about ?: chatroomMeta.value?.about ?: "")
    }
    val saving = remember { mutableStateOf(false) }
    // A cancelled pick gives null and leaves cropUri alone; a picked image makes ChatInfoScreen
    // show the crop page instead.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) cropUri.value = uri
    }
    // Switch states with their in-flight flags, read again once the room's settings load; the
    // generation counters drop stale results.
    val muteOn = remember(groupMeta.value) { mutableStateOf(groupMuteActive(groupMeta.value?.muteUntil.orEmpty())) }
    val mutePending = remember { mutableStateOf(false) }
    // A one-slot array gives a counter that survives recomposition and can be bumped without
    // triggering one.
    val muteGen = remember { IntArray(1) }
    // With no metadata loaded, members are shown as unable to invite.
    val inviteOn = remember(groupMeta.value, channelMeta.value) { mutableStateOf(groupMeta.value?.membersCanInvite ?: channelMeta.value?.membersCanInvite ?: false) }
    val invitePending = remember { mutableStateOf(false) }
    val inviteGen = remember { IntArray(1) }
    // With no channel metadata, comments are shown as enabled.
    val commentsOn = remember(channelMeta.value) { mutableStateOf(channelMeta.value?.commentsEnabled ?: true) }
    val commentsPending = remember { mutableStateOf(false) }
    val commentsGen = remember { IntArray(1) }

    SideCard(contentPadding = PaddingValues(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            QilinAvatar(name = nextTitle.value, jid = dialogId, avatarUrl = avatar.value, size = 56.dp)
            Spacer(Modifier.width(14.dp))
            OutlinePill(
                "更换头像", WebColors.blue,
                { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                loading = avatarBusy.value, loadingText = "上传中…",
            )
        }
        Spacer(Modifier.height(22.dp))
        // Titles are cut to 80 characters for chatrooms and 64 otherwise, so pasted longer text is
        // truncated rather than refused.
        LinedField("名称", nextTitle.value, { nextTitle.value = it.take(if (kind == "chatroom") 80 else 64) })
        Spacer(Modifier.height(22.dp))
        // Spaces are removed while typing, so "my id" becomes "myid".
        LinedField("自定义 ID", nextHandle.value, { nextHandle.value = it.replace(" ", "") }, "字母、数字、. _ -，可留空")
        if (kind == "chatroom") {
            Spacer(Modifier.height(22.dp))
            // Only chatrooms have a topic, capped at 200 characters.
            LinedField("主题", nextTopic.value, { nextTopic.value = it.take(200) }, "可留空")
        }
        Spacer(Modifier.height(22.dp))
        // The about text is capped at 500 characters for chatrooms and 70 for groups and channels.
        LinedField(
            if (kind == "channel") "频道简介" else if (kind == "chatroom") "简介" else "群说明",
            nextAbout.value,
            { nextAbout.value = it.take(if (kind == "chatroom") 500 else 70) },
            "可留空", singleLine = false, minLines = 3,
        )
        Spacer(Modifier.height(24.dp))
        OutlinePill("保存", WebColors.green, {
            // A blank title or a save already under way makes the tap do nothing.
            if (saving.value || nextTitle.value.isBlank()) return@OutlinePill
            saving.value = true
            scope.launch {
                // Every draft is trimmed before saving, and the last lambda clears saving once the
                // save completes.
                saveRoomInfo(
                    scope, kind, dialogId, repo, nextTitle.value.trim(), nextHandle.value.trim(), nextTopic.value.trim(),
                    nextAbout.value.trim(), displayTitle, avatar, groupMeta, channelMeta, chatroomMeta, page,
                    onAvatarChanged, context, { saving.value = false },
                )
            }
        }, enabled = nextTitle.value.isNotBlank(), loading = saving.value, loadingText = "保存中…")
    }
    if (kind == "group" || kind == "channel") {
        Spacer(Modifier.height(12.dp))
        SideCard {
            if (kind == "group") {
                // The switch flips at once and is disabled while pending; gen is taken before the
                // call so the result can be compared with muteGen[0] and dropped if a newer toggle
                // has started.
                InfoSwitchRow("全员禁言", muteOn.value, !mutePending.value) { enable ->
                    muteOn.value = enable
                    mutePending.value = true
                    val gen = ++muteGen[0]
                    scope.launch {
                        applyGroupMute(gen, muteGen, repo, dialogId, enable, muteOn, mutePending, groupMeta, scope, onAvatarChanged, kind, chatroomMeta, displayTitle, avatar, channelMeta, context)
                    }
                }
            }
            // Shown for both groups and channels, following the same flip-then-confirm pattern
            // with its own counter.
            InfoSwitchRow("允许成员邀请", inviteOn.value, !invitePending.value) { enable ->
                inviteOn.value = enable
                invitePending.value = true
                val gen = ++inviteGen[0]
                scope.launch {
                    applyMembersCanInvite(gen, inviteGen, repo, kind, dialogId, enable, inviteOn, invitePending, scope, onAvatarChanged, chatroomMeta, displayTitle, avatar, groupMeta, channelMeta, context)
                }
            }
            if (kind == "channel") {
                // Comments exist only for channels; onCommentsEnabled is passed so the result can
                // reach the caller.
                InfoSwitchRow("允许评论", commentsOn.value, !commentsPending.value) { enable ->
                    commentsOn.value = enable
                    commentsPending.value = true
                    val gen = ++commentsGen[0]
                    scope.launch {
                        applyChannelComments(gen, commentsGen, repo, dialogId, enable, onCommentsEnabled, commentsOn, commentsPending, channelMeta, context)
                    }
                }
            }
        }
    }
}

/** One labelled switch row of the edit page. */
@Composable
private fun InfoSwitchRow(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // The label takes all spare width, pushing the switch to the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = WebColors.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
        WebSwitch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

/**
 * Members of a group, channel or chatroom, searchable and paged as the list nears its end.
 * Managers get a menu per member: admin, mute, unmute and remove.
 */
@Composable
private fun ChatInfoMembers(
    kind: String,
    peer: String,
    repo: ChatRepository,
    token: String?,
    canManage: Boolean,
    remaining: () -> Int,
    onChat: (String, String) -> Unit,
    inviteMode: String,
    dialogId: String,
    shareOrigin: String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val rows = remember { mutableStateOf<List<ChatRepository.RoomMember>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // Starts from the caller's rights and is widened when a loaded page reports that the user can
    // manage.
    val manage = remember { mutableStateOf(canManage) }
    // userId of the member whose menu is open; an empty string means none, so at most one menu is
    // open at a time.
    val menuFor = remember { mutableStateOf("") }
    // Bumping this restarts the loading effect from the first page.
    val reload = remember { mutableStateOf(0) }
    val inviting = remember { mutableStateOf(false) }
    // The 80 dp threshold is converted to pixels because remaining() reports pixels.
    val moreThreshold = with(LocalDensity.current) { 80.dp.toPx() }
    // Read once, so a member row matching the user never opens a menu.
    val selfId = remember { repo.selfUserId() }

    // Each query change or reload bump cancels the running loop and starts over with an empty list
    // and a fresh offset.
    LaunchedEffect(query.value, reload.value) {
        // The loader holds this same IntRef, so setting element below moves the next fetch along.
        val offset = Ref.IntRef()
        val load = MemberListPage(repo, kind, peer, offset, query)
        loading.value = true
        var acc = emptyList<ChatRepository.RoomMember>()
        while (true) {
            // Each page is fetched on IO; load receives the coroutine scope it runs in.
            val pageRows = withContext(Dispatchers.IO) { load(this) }
            // Rows already held are dropped by userId: if acc has 50 members and the next page
            // repeats 2, 48 are appended and the offset becomes 98.
            val seen = acc.map { it.userId }.toSet()
            acc = acc + pageRows.members.filter { it.userId !in seen }
            rows.value = acc
            // Any page that reports management rights turns the menu actions on.
            manage.value = canManage || pageRows.canManage
            // Loading ends after the first page, so later pages append without showing the loading
            // hint.
            loading.value = false
            offset.element = acc.size
            // An empty page also ends the loop, so a response that keeps saying hasMore cannot
            // make it fetch forever.
            if (!pageRows.hasMore || pageRows.members.isEmpty()) break
            // Waits a frame for the new rows, then until the list is scrolled near its end.
            withFrameNanos { }
            // Suspends until the threshold check passes for the current scroll distance, so the
            // next page is fetched only when the user nears the end.
            snapshotFlow { remaining() }.first { MemberListMoreThreshold(moreThreshold)(it) }
        }
    }
    if (inviteMode.isNotEmpty()) {
        // The same pill toggles between the invite view and the member list.
        OutlinePill(if (inviting.value) "返回成员列表" else if (kind == "channel") "邀请订阅" else "邀请成员", WebColors.blue, { inviting.value = !inviting.value })
        Spacer(Modifier.height(10.dp))
    }
    if (inviting.value) {
        // When an invite finishes, the view returns to the list and the reload bump fetches it
        // again so new members appear.
        ChatInfoInvite(inviteMode, kind, dialogId, repo, shareOrigin, token, remaining) {
            inviting.value = false
            reload.value += 1
        }
        // Returning here hides the search field and member list while inviting.
        return
    }
    PillSearchField(query.value, { query.value = it }, placeholder = "搜索成员")
    Spacer(Modifier.height(10.dp))
    // With no rows yet, the hint reads loading until the first page arrives and no members after
    // that.
    if (rows.value.isEmpty()) {
        SearchHint(if (loading.value) "加载中…" else "没有成员")
        return
    }
    ListCard {
        rows.value.forEachIndexed { index, m ->
            val name = m.nick.ifBlank { m.publicId.ifBlank { m.jid.substringBefore("@") } }
            // Owner outranks admin and admin outranks muted; otherwise the member's own status
            // text is shown.
            val role = when {
                m.isOwner -> if (kind == "channel") "频道主" else "群主"
                m.isAdmin -> "管理员"
                m.muteUntil.isNotBlank() -> "禁言中"
                else -> m.status
            }
            Box {
                // Tapping one's own row opens no menu.
                CardDialogRow(
                    name = name,
                    sub = role,
                    seed = m.jid,
                    avatar = m.avatar,
                    last = index == rows.value.lastIndex,
                    token = token,
                    onClick = { if (m.userId != selfId) menuFor.value = m.userId },
                )
                // The menu is anchored in the row's Box so it opens beside the member tapped.
                DropdownMenu(expanded = menuFor.value == m.userId, onDismissRequest = { menuFor.value = "" }) {
                    // Closes the menu before launching, so it does not stay open while the call
                    // runs.
                    fun act(block: suspend () -> Unit) {
                        menuFor.value = ""
                        scope.launch { block() }
                    }
                    // Messaging needs a JID; members without one get no chat item.
                    if (m.jid.isNotBlank()) {
                        DropdownMenuItem(text = { Text("发消息") }, onClick = {
                            menuFor.value = ""
                            onChat(m.jid, name)
                        })
                    }
                    // Owner rows never get management items.
                    if (manage.value && !m.isOwner) {
                        DropdownMenuItem(
                            text = { Text(if (m.isAdmin) "取消管理员" else "设为管理员") },
                            onClick = { act { setMemberAdmin(context, !m.isAdmin, name, kind, repo, peer, m, rows) } },
                        )
                        // Channels have no mute items, only admin and removal.
                        if (kind != "channel") {
                            // Unmute is offered only while the member has a muteUntil value.
                            if (m.muteUntil.isNotBlank()) {
                                DropdownMenuItem(text = { Text("解除禁言") }, onClick = {
                                    act { unmuteGroupMember(context, repo, peer, m, rows) }
                                })
                            }
                            memberMuteOptions.forEach { option ->
                                DropdownMenuItem(text = { Text("禁言 ${option.label}") }, onClick = {
                                    act {
                                        // muteMemberError returns an error text or null on
                                        // success; the text, or the success message, is shown as a
                                        // toast.
                                        val err = withContext(Dispatchers.IO) { muteMemberError(kind, repo, peer, m, option, name) }
                                        showToast(context, err ?: "已禁言 $name")
                                        // Only a successful mute reloads the list, so the row's
                                        // role turns to muted.
                                        if (err == null) reload.value += 1
                                    }
                                })
                            }
                        }
                        DropdownMenuItem(
                            text = { Text(if (kind == "channel") "移出频道" else "移出", color = WebColors.danger) },
                            onClick = { act { removeGroupMember(context, kind, name, repo, peer, m, rows) } },
                        )
                    }
                }
            }
        }
    }
}

/** Friend request to a stranger with an optional note (at most 80 characters). */
@Composable
private fun ChatInfoAddFriend(
    dialogId: String,
    repo: ChatRepository,
    peer: String,
    friendSent: MutableState<Boolean>,
    page: MutableState<InfoPage>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val note = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    SideCard(contentPadding = PaddingValues(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 20.dp)) {
        // The note is cut to 80 characters while typing.
        LinedField("验证消息", note.value, { note.value = it.take(80) }, "可留空", singleLine = false, minLines = 3)
        Spacer(Modifier.height(24.dp))
        OutlinePill("发送申请", WebColors.green, {
            // A tap while a request is sending is ignored.
            if (sending.value) return@OutlinePill
            sending.value = true
            scope.launch {
                // The note is trimmed before sending, and the last lambda clears sending when the
                // request finishes.
                requestFriend(context, dialogId, repo, peer, note.value.trim(), friendSent, page) { sending.value = false }
            }
        }, loading = sending.value, loadingText = "发送中…")
    }
}
