/*
 * Holds the UI state of one open conversation and turns screen actions into repository calls.
 * Every change goes through _state.update with a copy, so the screen only observes state. Slow
 * work runs in viewModelScope, hops to Dispatchers.IO, and writes its result back to state. On
 * creation it shows cached rows, then loads the mute flag and avatar, runs a full server reload,
 * and subscribes to whichever live repository flows exist. Pause and resume drive clearOpenDialog
 * and a fresh reload, and the concurrent id sets guard link unfurls and view reports that IO
 * coroutines touch.
 */
package im.qilin.app.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import im.qilin.app.data.ChatMessageDto
import im.qilin.app.data.ChatRepository
import im.qilin.app.data.ChatroomDto
import im.qilin.app.data.ChatroomWire
import im.qilin.app.data.DialogDto
import im.qilin.app.data.EnterViewMode
import im.qilin.app.data.MediaFetch
import im.qilin.app.data.MessageActions
import im.qilin.app.data.MessageWire
import im.qilin.app.data.PeerNames
import im.qilin.xmpp.ReplyRef
import im.qilin.xmpp.RoomProfileNotice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/**
 * State holder of one open conversation (1:1 chat, group, channel, chatroom, saved box or system
 * thread). The screen reads [state]; every action goes through [chat], and the private state the
 * ChatViewModel*.kt extensions touch is internal.
 */
class ChatViewModel(
    val dialogId: String,
    title: String,
    kind: String,
    peer: String,
    internal val chat: ChatRepository,
    private val token: () -> String?,
    internal val peers: PeerNames?,
) : ViewModel() {

    /** One attachment read into memory, ready to upload. */
    data class AlbumPart(
        val mediaKind: String,
        val bytes: ByteArray,
        val mime: String,
        val name: String,
        val width: Int,
        val height: Int,
        val thumbJpeg: ByteArray?,
    )

    /** Where a tapped link leads: an in-app dialog or an external address. */
    sealed class OpenedLink {
        /**
         * Carries the four arguments a dialog screen opens with; for room links and invites
         * openLink sets id and peer to the same room id.
         */
        data class Dialog(val id: String, val title: String, val kind: String, val peer: String) : OpenedLink()
        /**
         * Produced by openLink only when short-link resolution gives no dialog, so the caller
         * opens the address outside the app.
         */
        data class External(val url: String) : OpenedLink()
    }

    /**
     * Kind is fixed here: the dialog id system always becomes the system kind whatever the route
     * says, and a blank kind falls back to chat, so no later check sees an empty kind. loading
     * starts true because init begins openDialog at once.
     */
    internal val _state = MutableStateFlow(ChatUiState(title = title, kind = if (dialogId == "system") "system" else kind.ifBlank { "chat" }, peer = peer, loading = true))
    /**
     * Read-only view for the screen; writers use _state.update so that coroutines finishing at the
     * same time each copy the latest value and do not overwrite each other with stale snapshots.
     */
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    /** Room link cards being unfurled, and those the server could not turn into a card. */
    internal val roomLinkInFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Concurrent sets because IO coroutines add and remove ids. repairRoomLinkCards skips ids in
     * either set, and add on roomLinkInFlight doubles as a claim, so one message is never unfurled
     * twice at the same moment.
     */
    internal val roomLinkGaveUp: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Channel posts whose view was already reported. */
    internal val reportedChannelViews: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** True while the chat screen is not shown (paused or under another screen). */
    private var paused = false

    /** Whether the chat is on screen, so arriving messages count as read. */
    internal val isShown: Boolean get() = !paused

    /**
     * Time of the last composing pulse in milliseconds. setDraft pulses only when more than 4000
     * ms have passed, and the paused timer resets this to zero so the first keystroke after a
     * pause pulses at once.
     */
    private var lastComposingAt = 0L
    /**
     * Pending paused notice; every keystroke cancels and restarts it, so it only fires after 5 s
     * without typing.
     */
    private var pausedJob: Job? = null

    /**
     * Starts the initial load and every live subscription together. A null flow from the
     * repository means that feed is simply not collected, and all collectors live in
     * viewModelScope, so they end when the ViewModel is cleared.
     */
    init {
        viewModelScope.launch { openDialog() }
        chat.observeDialogMessages(dialogId)?.let { flow -> viewModelScope.launch { observeIncomingMessages(flow) } }
        chat.observeComposing()?.let { flow -> viewModelScope.launch { ComposingObserver(flow, this@ChatViewModel)() } }
        chat.observeGroupPins()?.let { flow -> viewModelScope.launch { GroupPinObserver(flow, this@ChatViewModel)() } }
        chat.observeAutoDeleteSweeps()?.let { flow -> viewModelScope.launch { AutoDeleteSweepObserver(flow, this@ChatViewModel)() } }
        chat.roomProfiles()?.let { flow -> viewModelScope.launch { observeRoomAvatars(flow, this@ChatViewModel) } }
        chat.observeReceipts()?.let { flow ->
            viewModelScope.launch { DialogIdFilterFlow(flow, this@ChatViewModel).collect(IncomingCardsCollector(this@ChatViewModel)) }
        }
        // Only the system thread collects pull signals; the kind read here is the normalized one
        // from _state, so dialog id system qualifies even when the route passed another kind.
        if (_state.value.kind == "system") {
            chat.observeSystemPull()?.let { flow -> viewModelScope.launch { flow.collect(SystemPullCollector(this@ChatViewModel)) } }
        }
    }

    // ---------------------------------------------------------------- loading

    private suspend fun openDialog() {
        // Cached rows are shown first so the screen is not empty while the network reload runs; an
        // empty cache leaves state as is, with loading still true.
        val cached = withContext(Dispatchers.IO) { loadCachedMessages() }
        if (cached.isNotEmpty()) _state.update { it.copy(messages = cached) }
        refreshMuted()
        refreshAvatar()
        // Runs last and replaces the cached rows with the server's view of the dialog.
        reload()
    }

    /** The screen went to the background or under another screen: the dialog is no longer open. */
    fun onPaused() {
        // Makes isShown false, so arriving messages stop counting as read until onResumed.
        paused = true
        chat.clearOpenDialog()
    }

    /** The screen is shown again after a pause: reload, which opens the dialog and acknowledges what arrived. */
    fun onResumed() {
        // Only a real pause leads to a reload; a resume right after creation returns here because
        // init is already loading.
        if (!paused) return
        paused = false
        refresh()
    }

    override fun onCleared() {
        // Clears the open dialog here too, for a screen destroyed without a pause first.
        chat.clearOpenDialog()
    }

    /** Reload the whole dialog from the server (also after a chatroom rejoin). */
    fun refresh() {
        viewModelScope.launch { reload() }
    }

    private suspend fun reload() {
        // Any exception inside reconcileMessages becomes null below, which ends the reload with
        // loading off and the current rows kept.
        _state.update { it.copy(loading = true) }
        val r = withContext(Dispatchers.IO) { runCatching { reconcileMessages() }.getOrNull() }
        if (r == null) {
            _state.update { it.copy(loading = false) }
            return
        }
        _state.update { st ->
            val outsider = st.kind == "group" && !r.joined && !r.isPublic
            // A channel locks for anyone who cannot post, while the lock flags from the server
            // lock the composer for every kind.
            val locked = (st.kind == "channel" && !r.canPost) || r.locked || r.privateLocked || outsider
            // Mutes only hit joined members who are not admins; either a room-wide or a personal
            // mute date is enough.
            val groupMuted = st.kind == "group" && r.joined && !r.admin &&
                (r.muteUntil.isNotBlank() || r.myMuteUntil.isNotBlank())
            st.copy(
                messages = r.messages,
                loading = false,
                subtitle = when {
                    // Counts replace the subtitle only when above zero, so a zero count keeps
                    // whatever subtitle is already shown, for example an online count from
                    // updateChatroom.
                    st.kind == "group" && r.memberCount > 0 -> "${r.memberCount} 位成员"
                    st.kind == "channel" && r.subscriberCount > 0 -> "${r.subscriberCount} 位订阅者"
                    else -> st.subtitle
                },
                joined = r.joined,
                roomPublic = r.isPublic,
                isAdmin = r.admin,
                muteUntil = r.muteUntil,
                autoDeleteHours = r.autoDeleteHours,
                shareHandle = r.handle,
                shareNumId = r.numId,
                channelOwner = r.channelOwner,
                channelAdmin = r.channelAdmin,
                membersCanInvite = r.membersCanInvite,
                commentsEnabled = r.commentsEnabled,
                hasMoreOlder = if (st.kind == "system") r.systemHasMore else r.messages.isNotEmpty(),
                showSubscribe = st.kind == "channel" && !r.joined,
                showJoinGroup = st.kind == "group" && !r.joined && r.isPublic,
                composerLocked = locked || groupMuted,
                composerLockHint = when {
                    // Hint order: a room-wide mute first, then a personal mute, then the outsider
                    // text, then the server banner for other locks.
                    groupMuted && r.muteUntil.isNotBlank() -> "全员禁言"
                    groupMuted -> "你已被禁言"
                    outsider -> r.banner.ifBlank { "私有群需加入后才能查看" }
                    locked -> r.banner
                    else -> ""
                },
            )
        }
        // These follow-ups read the state just written, so they must run after the update:
        // loadRelation reads peer and the lock flags, and repairRoomLinkCards scans the new rows.
        loadRelation()
        loadPin()
        repairRoomLinkCards()
        if (_state.value.kind == "channel") {
            // The ids are copied before launching, so view reporting works on this reload's rows
            // even if state changes meanwhile; the job runs separately and reload does not wait
            // for it.
            val ids = _state.value.messages.map { it.id }
            viewModelScope.launch(Dispatchers.IO) { scheduleChannelViews(ids, this@ChatViewModel) }
        }
    }

    /** Friend / block / self relation of a 1:1 peer. */
    private suspend fun loadRelation() {
        val st = _state.value
        // Relations exist only for 1:1 chats; every other kind returns here without marking
        // relationKnown.
        if (st.kind != "chat") return
        // A blank route peer is resolved on IO; a failure yields blank, which stops the relation
        // load below.
        val peerNow = st.peer.ifBlank { withContext(Dispatchers.IO) { runCatching { ResolvedPeerJid(this@ChatViewModel).invoke() }.getOrDefault("") } }
        if (peerNow.isBlank()) return
        val self = chat.isSelfPeer(peerNow)
        val friend = withContext(Dispatchers.IO) { LoadRelationFriend(this@ChatViewModel, peerNow)() }
        val blocked = withContext(Dispatchers.IO) { loadRelationBlocked(peerNow) }
        // Plan lookup errors become an empty planKey rather than failing the relation load.
        val plan = withContext(Dispatchers.IO) { runCatching { PlanLookup(this@ChatViewModel, peerNow).invoke() }.getOrDefault("") }
        _state.update {
            // The resolved peer is stored only when state still has none, so a peer set meanwhile
            // wins. Blocking only adds a lock: an existing lock from reload stays, and the hint is
            // replaced only when blocked.
            it.copy(
                peer = it.peer.ifBlank { peerNow },
                relationKnown = true,
                selfChat = self,
                stranger = !self && !friend,
                blockedByMe = blocked,
                planKey = plan,
                composerLocked = blocked || it.composerLocked,
                composerLockHint = if (blocked) "你已屏蔽对方" else it.composerLockHint,
            )
        }
    }

    private suspend fun loadPin() {
        if (_state.value.kind != "group") return
        // A failed or absent pin leaves the current pin fields untouched.
        val pin = withContext(Dispatchers.IO) { runCatching { loadGroupPinUpdate() }.getOrNull() } ?: return
        _state.update { it.copy(pinnedOriginId = pin.originId, pinnedPreview = pin.preview) }
    }

    private suspend fun refreshAvatar() {
        // The stored avatar is applied first; for groups and channels the server's avatar then
        // replaces it when it differs, after it has been refreshed locally.
        val stored = withContext(Dispatchers.IO) { runCatching { storedAvatar() }.getOrDefault("") }
        if (stored.isNotBlank()) _state.update { it.copy(avatar = stored) }
        val kind = _state.value.kind
        if (kind == "group" || kind == "channel") {
            val remote = withContext(Dispatchers.IO) { runCatching { remoteRoomAvatar() }.getOrNull() }.orEmpty()
            // A blank remote answer, or one equal to the stored address, skips both the local
            // refresh and the state change.
            if (remote.isNotBlank() && remote != stored) {
                withContext(Dispatchers.IO) { refreshRoomAvatar(this@ChatViewModel, remote) }
                _state.update { it.copy(avatar = remote) }
            }
        } else if (kind == "chat") {
            // For chats the peer, or the dialog id when the peer is blank, is looked up in
            // PeerNames; that avatar is used only when nothing was stored, so a stored avatar
            // always stays.
            val raw = _state.value.peer.ifBlank { dialogId }
            val a = peers?.resolveAvatar(raw).orEmpty()
            if (stored.isBlank() && a.isNotBlank()) _state.update { it.copy(avatar = a) }
        }
    }

    /** Re-read the local mute flag (called on every resume). */
    fun refreshMuted() {
        viewModelScope.launch {
            val m = withContext(Dispatchers.IO) { mutedForRefresh() }
            _state.update { it.copy(muted = m) }
        }
    }

    fun setMuted(muted: Boolean) {
        viewModelScope.launch {
            // After writing, the flag is read back rather than copied from the argument, so state
            // shows what the repository actually holds.
            withContext(Dispatchers.IO) { chat.setMuted(dialogId, muted) }
            val m = withContext(Dispatchers.IO) { mutedForRefreshMuted() }
            _state.update { it.copy(muted = m) }
        }
    }

    /** Load the page older than the oldest loaded message. */
    fun loadOlder() {
        val st = _state.value
        // Skips while any load runs or no older page is expected; an empty list also returns,
        // since there is no oldest row to page back from.
        if (st.loading || st.loadingOlder || !st.hasMoreOlder) return
        val oldest = st.messages.firstOrNull() ?: return
        _state.update { it.copy(loadingOlder = true) }
        viewModelScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                runCatching {
                    // The system thread pages by the number of rows already loaded and reports
                    // whether more exist itself; other kinds page before the oldest createdAt and
                    // expect more while a page is not empty.
                    if (st.kind == "system") {
                        loadOlderSystemPage(st.messages.size)
                    } else {
                        val page = loadOlderPage(oldest.createdAt, st)
                        page to page.isNotEmpty()
                    }
                }
            }
            // A failure counts as an empty page that still claims more, which keeps hasMoreOlder
            // true so the user can try again.
            val (older, more) = loaded.getOrDefault(emptyList<ChatMessageDto>() to true)
            _state.update { cur ->
                val known = cur.messages.map { it.id }.toHashSet()
                // Rows already loaded are dropped from the page before merging, and the joined
                // list is sorted by createdAt again.
                val fresh = older.filter { it.id !in known }
                // Paging stops once a successful page brings nothing new. Example: a page of 20
                // rows that are all known gives fresh empty and ends paging, while a thrown load
                // keeps hasMoreOlder true.
                cur.copy(messages = (fresh + cur.messages).sortedBy { it.createdAt }, loadingOlder = false, hasMoreOlder = more && (fresh.isNotEmpty() || loaded.isFailure))
            }
        }
    }

    /** A system pull signal: reread the system thread. */
    internal suspend fun applySystemReload() {
        // An empty or failed reread keeps the current rows instead of clearing the thread.
        val rows = withContext(Dispatchers.IO) { runCatching { chat.reloadSystemMessages(dialogId) }.getOrDefault(emptyList()) }
        if (rows.isNotEmpty()) _state.update { it.copy(messages = rows) }
    }

    /** The cached rows of this dialog, reread on receipt / card signals. */
    internal suspend fun cachedRoomCards(): List<ChatMessageDto> = IncomingCachedLoader(this)()

    /** Replace loaded rows by their fresher cached copy (receipts, link cards). */
    internal fun mergeRoomCards(current: List<ChatMessageDto>, fresh: List<ChatMessageDto>): List<ChatMessageDto> {
        // Order and membership come from current, and fresh only supplies replacements by id.
        // Example: current a, b and fresh b2, c with b2 sharing b's id gives a, b2; c is not
        // added.
        val byId = fresh.associateBy { it.id }
        return current.map { byId[it.id] ?: it }
    }

    /** Unfurl the room link cards that are not resolved yet. */
    internal suspend fun repairRoomLinkCards() {
        // The add call comes last in the condition, so an id is claimed only once every other
        // check passed, and a concurrent scan skips it. Rows that already carry a group or channel
        // card, deleted rows and ids given up are never retried.
        val pending = _state.value.messages.filter { m ->
            m.linkKind != "group" && m.linkKind != "channel" && !m.deleted && m.id !in roomLinkGaveUp &&
                m.id !in roomLinkInFlight && MessageWire.roomLinkUrl(m).isNotBlank() && roomLinkInFlight.add(m.id)
        }
        // Only the rows claimed above are handed on, and nothing is called when none qualify.
        if (pending.isNotEmpty()) repairRoomLinkCards(pending)
    }

    /**
     * A notice matches by its dialog id, by its own id, or, when that id is not blank, by equal
     * groupKey values, so differently written ids that share a key still match.
     */
    internal fun sameRoom(notice: RoomProfileNotice): Boolean =
        notice.dialogId == dialogId || notice.id == dialogId ||
            (notice.id.isNotBlank() && chat.groupKey(notice.id) == chat.groupKey(dialogId))

    /** Chatroom poll result: role status and the room's details. */
    fun updateChatroom(detail: ChatroomDto?, status: String) {
        // A null detail or a blank title or avatar keeps the current values, but the lock always
        // follows status: a blank status unlocks the composer, any other status locks it with
        // status as the hint.
        _state.update { st ->
            st.copy(
                title = detail?.title?.ifBlank { null } ?: st.title,
                avatar = detail?.avatar?.ifBlank { null } ?: st.avatar,
                subtitle = detail?.onlineCount?.let { "$it 人在线" } ?: st.subtitle,
                isAdmin = detail?.canManage ?: st.isAdmin,
                composerLocked = status.isNotBlank(),
                composerLockHint = status,
            )
        }
    }

    fun setAvatar(url: String) {
        _state.update { it.copy(avatar = url) }
    }

    fun setCommentsEnabled(enabled: Boolean) {
        _state.update { it.copy(commentsEnabled = enabled) }
    }

    fun toast(text: String) {
        _state.update { it.copy(toast = text) }
    }

    fun consumeToast() {
        _state.update { it.copy(toast = null) }
    }

    /**
     * An empty string when the token supplier returns null.
     */
    fun authToken(): String = token().orEmpty()

    // ---------------------------------------------------------------- names

    fun resolveSenderName(msg: ChatMessageDto): String {
        // Own messages use the self name, or a fixed fallback when that is blank.
        if (msg.mine) return chat.selfName().ifBlank { "我" }
        val raw = msg.fromId.ifBlank { msg.fromName }
        val resolved = peers?.resolve(raw).orEmpty()
        // fromName wins unless PeerNames found a real name: it is kept when resolution is blank or
        // only the local part of the address. Example: raw alice@host resolving to alice keeps
        // fromName Alice, while a resolution of Alice W. is returned instead; with a blank
        // fromName the resolved value comes back even when blank.
        return msg.fromName.takeIf { it.isNotBlank() && (resolved.isBlank() || resolved == raw.substringBefore("@")) } ?: resolved
    }

    /**
     * Blank avatar results turn into null, so the caller can show a fallback.
     */
    fun resolveSenderAvatar(msg: ChatMessageDto): String? =
        peers?.resolveAvatar(msg.fromId.ifBlank { msg.fromName })?.ifBlank { null }

    fun resolveForwardName(msg: ChatMessageDto): String {
        // An empty string marks a message that is not a forward.
        if (msg.forwardFromJid.isBlank() && msg.forwardFromName.isBlank()) return ""
        return msg.forwardFromName.ifBlank { peers?.resolve(msg.forwardFromJid).orEmpty() }
    }

    // ---------------------------------------------------------------- composer

    fun setDraft(text: String) {
        // The draft is stored for every kind, but typing notices only go out in 1:1 chats and
        // never for blank text.
        _state.update { it.copy(draft = text) }
        val st = _state.value
        if (st.kind != "chat" || text.isBlank()) return
        val now = System.currentTimeMillis()
        // Throttle of one composing pulse per 4 s. Example: keystrokes at t, t + 2000 ms and t +
        // 4500 ms pulse at t and at t + 4500 ms.
        if (now - lastComposingAt > 4000L) {
            lastComposingAt = now
            // Errors are swallowed; a lost typing notice is not reported to the user.
            viewModelScope.launch(Dispatchers.IO) { runCatching { pulseComposing(this@ChatViewModel, st.peer.ifBlank { dialogId }) } }
        }
        pausedJob?.cancel()
        // Restarted on every keystroke, so the paused notice goes out 5 s after the last one, and
        // resetting lastComposingAt lets typing after that pause pulse at once.
        pausedJob = viewModelScope.launch(Dispatchers.IO) {
            kotlinx.coroutines.delay(5000L)
            lastComposingAt = 0L
            runCatching { sendPaused(st.peer.ifBlank { dialogId }) }
        }
    }

    fun setEnterMode(mode: EnterViewMode) {
        _state.update { it.copy(enterMode = mode) }
    }

    fun toggleMore() {
        // The more menu and the attach panel exclude each other, so opening one closes the other.
        _state.update { it.copy(moreOpen = !it.moreOpen, attachOpen = false) }
    }

    fun toggleAttach() {
        _state.update { it.copy(attachOpen = !it.attachOpen, moreOpen = false) }
    }

    fun dismissPopups() {
        _state.update { it.copy(attachOpen = false, moreOpen = false) }
    }

    fun startReply(msg: ChatMessageDto) {
        // Messages MessageActions refuses are ignored; replying also ends an edit in progress and
        // closes the menu.
        if (!MessageActions.canReply(msg, _state.value.kind)) return
        _state.update { it.copy(replyTo = msg, editing = null, menuFor = null) }
    }

    fun cancelReply() {
        _state.update { it.copy(replyTo = null) }
    }

    fun startEdit(msg: ChatMessageDto) {
        // Loads the message text into the draft; reply and edit never coexist.
        _state.update { it.copy(editing = msg, draft = msg.text, replyTo = null, menuFor = null) }
    }

    fun cancelEdit() {
        // Cancelling also empties the draft, which held the edited text.
        _state.update { it.copy(editing = null, draft = "") }
    }

    /** Send the draft (or save the edit when editing). */
    fun send() {
        val st = _state.value
        val text = st.draft.trim()
        // A tap while a send is running does nothing, and a blank draft only shows a toast.
        if (st.sending) return
        if (text.isEmpty()) {
            toast("不能发送空消息")
            return
        }
        // Editing takes priority: the trimmed draft becomes the target's new text, and the return
        // below skips the normal send path.
        st.editing?.let { target ->
            _state.update { it.copy(sending = true) }
            viewModelScope.launch {
                val r = withContext(Dispatchers.IO) { submitEditResult(st, target, text) }
                // On success only the row with the returned id is replaced; on error the draft and
                // edit mode stay so the user can retry.
                when (r) {
                    is ChatRepository.EditResult.Ok -> _state.update { cur ->
                        cur.copy(
                            sending = false, editing = null, draft = "",
                            messages = cur.messages.map { if (it.id == r.msg.id) r.msg else it },
                        )
                    }
                    is ChatRepository.EditResult.Err -> _state.update { it.copy(sending = false, toast = r.message) }
                }
            }
            return
        }
        val replyMsg = st.replyTo
        // The quote is built from the snapshot now, before replyTo is cleared below.
        val reply = replyMsg?.let { ReplyRef(it.id, it.fromId, resolveSenderName(it), MessageActions.quote(it)) }
        // A fresh local id for every send, passed along with the text to sendTextResult.
        val localId = UUID.randomUUID().toString()
        // Draft and reply clear right away, before any network call, so the composer is free while
        // the message goes out.
        _state.update { it.copy(draft = "", replyTo = null, sending = true) }
        viewModelScope.launch {
            val peer = st.peer.ifBlank { withContext(Dispatchers.IO) { runCatching { resolveSendPeer(this@ChatViewModel) }.getOrDefault("") } }
            // Only the first http or https address in the text is unfurled, and a failed unfurl
            // just sends without a card.
            val url = firstUrl(text)
            val link = if (url.isNotBlank()) withContext(Dispatchers.IO) { runCatching { sendLinkUnfurl(this@ChatViewModel, url) }.getOrNull() } else null
            val r = withContext(Dispatchers.IO) { sendTextResult(this@ChatViewModel, peer, text, reply, localId, link) }
            applySend(r)
            // sending is released after the result is applied, whatever the result was.
            _state.update { it.copy(sending = false) }
        }
    }

    private fun firstUrl(text: String): String =
        Regex("https?://\\S+").find(text)?.value.orEmpty()

    /**
     * Ok and Failed both place their message into the list, so a failed send stays visible for
     * retry; Err only shows its text.
     */
    private fun applySend(r: ChatRepository.SendResult) {
        when (r) {
            is ChatRepository.SendResult.Ok -> _state.update { it.copy(messages = it.messages.placeLiveMessage(r.message)) }
            is ChatRepository.SendResult.Failed -> _state.update {
                it.copy(messages = it.messages.placeLiveMessage(r.message), toast = r.reason)
            }
            is ChatRepository.SendResult.Err -> _state.update { it.copy(toast = r.message) }
        }
    }

    /** Send a finished voice take. */
    fun sendVoice(take: VoiceRecorder.Result) {
        val st = _state.value
        viewModelScope.launch {
            // Works from state as it was when called; a blank peer is resolved on IO and falls
            // back to empty on failure. No sending flag is set for voice.
            val peer = st.peer.ifBlank { withContext(Dispatchers.IO) { runCatching { resolveVoicePeer() }.getOrNull().orEmpty() } }
            val r = withContext(Dispatchers.IO) {
                chat.sendMedia(
                    dialogId, peer, st.kind, "voice", take.bytes, take.mime, "voice.${take.ext}", take.durationMs,
                    take.waveform, null, null,
                )
            }
            applySend(r)
        }
    }

    // ---------------------------------------------------------------- attachments

    /** Open the send preview with the picked files. */
    fun openPreview(items: List<PendingAttach>) {
        // Picking more files while a preview is open appends them to it instead of replacing it.
        if (items.isEmpty()) return
        _state.update { st ->
            val prev = st.preview
            st.copy(
                attachOpen = false,
                preview = if (prev == null) SendPreviewUi(items = items) else prev.copy(items = prev.items + items),
            )
        }
    }

    fun closePreview() {
        _state.update { it.copy(preview = null) }
    }

    fun removePreviewItem(key: String) {
        _state.update { st ->
            val p = st.preview ?: return@update st
            val left = p.items.filterNot { it.key == key }
            // Removing the last item closes the preview entirely.
            st.copy(preview = if (left.isEmpty()) null else p.copy(items = left))
        }
    }

    fun setPreviewCaption(text: String) {
        _state.update { st -> st.copy(preview = st.preview?.copy(caption = text)) }
    }

    fun togglePreviewMore() {
        _state.update { st -> st.copy(preview = st.preview?.copy(moreOpen = !(st.preview.moreOpen))) }
    }

    /** Switch between sending as files and as media. */
    fun togglePreviewAsFiles() {
        _state.update { st ->
            val p = st.preview ?: return@update st
            // The current mode counts as files only when every item is a file; otherwise
            // everything becomes a file. Switching back maps each item by MIME type. Example:
            // image/png plus application/pdf is mixed, so both become files, and toggling again
            // gives image and file.
            val asFiles = p.items.all { it.kind == "file" }
            val items = p.items.map { a ->
                if (!asFiles) {
                    a.copy(kind = "file")
                } else {
                    a.copy(kind = when {
                        a.mime.startsWith("video/") -> "video"
                        a.mime.startsWith("image/") -> "image"
                        a.mime.startsWith("audio/") -> "audio"
                        else -> "file"
                    })
                }
            }
            // The more menu closes with every switch.
            st.copy(preview = p.copy(items = items, moreOpen = false))
        }
    }

    /** Read and send every item of the preview with its caption. */
    fun confirmSendPreview(context: Context) {
        val st = _state.value
        val snap = st.preview ?: return
        // A preview that is already sending ignores repeat taps.
        if (snap.sending) return
        // Only the application context is kept, since the coroutine may outlive the screen that
        // called this.
        val app = context.applicationContext
        // replyTo is cleared in state, but the snapshot st still holds it and passes it on below,
        // so the reply is used exactly once.
        _state.update { it.copy(preview = snap.copy(sending = true, error = ""), replyTo = null) }
        viewModelScope.launch {
            confirmSendPreviewParts(snap, snap.caption, st.replyTo, app)
        }
    }

    /** Read every preview item; unreadable ones are left out. */
    internal suspend fun buildSendPreviewParts(snap: SendPreviewUi, app: Context): List<AlbumPart> =
        AlbumParts(snap, this, app).invoke()

    /** Upload the parts one by one; media of one batch form one album. */
    internal suspend fun sendAlbumParts(parts: List<AlbumPart>, caption: String, replyMsg: ChatMessageDto?, albumAsGroup: Boolean) {
        val reply = replyMsg?.let { ReplyRef(it.id, it.fromId, resolveSenderName(it), MessageActions.quote(it)) }
        val media = parts.count { it.mediaKind == "image" || it.mediaKind == "video" }
        // An album id is made only when grouping is asked and all parts, more than one, are images
        // or videos. Example: three images share one id; two images plus a PDF get none.
        val gid = if (albumAsGroup && media > 1 && media == parts.size) UUID.randomUUID().toString() else ""
        val peer = _state.value.peer.ifBlank { withContext(Dispatchers.IO) { runCatching { resolveAlbumPeer(this@ChatViewModel) }.getOrDefault("") } }
        var failed = false
        // Parts go out strictly in order, each applied to the list as soon as it finishes.
        parts.forEachIndexed { idx, pick ->
            val r = withContext(Dispatchers.IO) { sendAlbumPartResult(this@ChatViewModel, pick, idx, caption, reply, gid, parts, peer) }
            // Any result other than Ok, Failed included, marks the batch as partly failed.
            if (r !is ChatRepository.SendResult.Ok) failed = true
            applySend(r)
        }
        // The preview closes once every part was tried, even after failures.
        _state.update { it.copy(preview = null) }
        // The summary toast appears only when no more specific message from applySend is already
        // showing.
        if (failed && _state.value.toast == null) toast("部分文件发送失败")
    }

    /** Read one picked file into a part, with its size and a JPEG thumbnail for media. */
    fun readAttach(app: Context, item: PendingAttach): AlbumPart? {
        // The whole file is read into memory; an unreadable or empty file yields null.
        val uri = Uri.parse(item.uri)
        val bytes = runCatching { app.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        if (bytes == null || bytes.isEmpty()) return null
        var width = 0
        var height = 0
        var thumb: ByteArray? = null
        // Only images and videos get a size and a thumbnail; other kinds keep 0 by 0 and no
        // thumbnail.
        when (item.kind) {
            "image" -> {
                // Bounds-only decoding reads the size without building a bitmap; a failed decode
                // leaves negative sizes, which coerce to 0.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                width = opts.outWidth.coerceAtLeast(0)
                height = opts.outHeight.coerceAtLeast(0)
                thumb = loadThumbnail(app, uri, bytes, false)
            }
            "video" -> {
                // Metadata errors are swallowed and leave 0; release sits in finally so the
                // retriever is freed even when reading throws.
                runCatching {
                    val r = MediaMetadataRetriever()
                    try {
                        r.setDataSource(app, uri)
                        width = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                        height = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
                    } finally {
                        r.release()
                    }
                }
                thumb = loadThumbnail(app, uri, bytes, true)
            }
        }
        return AlbumPart(item.kind, bytes, item.mime, item.name, width, height, thumb)
    }

    /** A JPEG thumbnail of at most 320 px, or null when none can be made. */
    internal fun loadThumbnail(app: Context, uri: Uri, bytes: ByteArray, video: Boolean): ByteArray? = runCatching {
        // Videos use the frame at time 0; images are decoded with a power-of-two sample size to
        // save memory.
        val bmp: Bitmap? = if (video) {
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(app, uri)
                r.getFrameAtTime(0)
            } finally {
                r.release()
            }
        } else {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var sample = 1
            // The sample doubles while halving once more still leaves both sides at least 320 px.
            // Example: 4000 by 3000 stops at sample 8, about 500 by 375, since 16 would give 250
            // by 187.
            while (opts.outWidth / (sample * 2) >= 320 && opts.outHeight / (sample * 2) >= 320) sample *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        }
        bmp ?: return@runCatching null
        // Scales so the longer side becomes 320, with coerceAtLeast guarding against division by
        // zero. Example: 500 by 375 scales by 0.64 to 320 by 240, and a bitmap already smaller is
        // kept as is.
        val scale = 320f / maxOf(bmp.width, bmp.height).coerceAtLeast(1)
        val small = if (scale < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt().coerceAtLeast(1), (bmp.height * scale).toInt().coerceAtLeast(1), true) else bmp
        // JPEG at quality 80; any exception anywhere in the block makes the whole call return
        // null.
        ByteArrayOutputStream().use { out ->
            small.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.toByteArray()
        }
    }.getOrNull()

    // ---------------------------------------------------------------- media

    fun mediaUrl(fileId: String): String = chat.mediaBytesUrl(fileId)

    /**
     * Unlike resolveCached, this does not switch to the IO dispatcher.
     */
    fun peekMedia(fileId: String): File? = chat.peekMediaCached(fileId)

    suspend fun resolveCached(fileId: String): File? = withContext(Dispatchers.IO) { chat.ensureMediaCached(fileId) }

    suspend fun fetchMedia(fileId: String, onProgress: (Float) -> Unit, isCancelled: () -> Boolean): MediaFetch =
        withContext(Dispatchers.IO) { chat.fetchMedia(fileId, onProgress, isCancelled) }

    /** Only API 28 and below need WRITE_EXTERNAL_STORAGE to save into Downloads. */
    fun needsStoragePermission(context: Context): Boolean =
        Build.VERSION.SDK_INT <= 28 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED

    /** Save a file message into the public Downloads folder. */
    fun downloadFile(context: Context, msg: ChatMessageDto) {
        // Messages without a file id do nothing; the start toast shows at once and the result
        // toast replaces it.
        if (msg.fileId.isBlank()) return
        val app = context.applicationContext
        toast("正在下载…")
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                // The file id doubles as the name when none is given, and any exception counts as
                // a failed download.
                runCatching { downloadFileOk(msg.fileId, app, msg.fileName.ifBlank { msg.fileId }, msg.mime) }.getOrDefault(false)
            }
            toast(if (ok) "已保存到下载目录" else "下载失败")
        }
    }

    /** Share a message: text goes to the share sheet, media is saved to Downloads. */
    suspend fun shareMessage(context: Context, msg: ChatMessageDto) {
        // Without a file id, the text, or the link address when the text is blank, goes to the
        // share chooser; NEW_TASK lets a non-activity context start it.
        if (msg.fileId.isBlank()) {
            val text = msg.text.ifBlank { msg.linkUrl }
            if (text.isBlank()) return
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        val app = context.applicationContext
        // Without a file name the id gets an extension from the MIME type, for example image/webp
        // becomes the id plus .jpg.
        val name = msg.fileName.ifBlank { msg.fileId + extOf(msg.mime) }
        val ok = withContext(Dispatchers.IO) { runCatching { downloadFileOk(msg.fileId, app, name, msg.mime) }.getOrDefault(false) }
        toast(if (ok) "已保存到下载目录" else "保存失败")
    }

    /**
     * Among images only PNG keeps its own extension; unknown types get no extension.
     */
    private fun extOf(mime: String): String = when {
        mime == "image/png" -> ".png"
        mime.startsWith("image/") -> ".jpg"
        mime.startsWith("video/") -> ".mp4"
        mime.startsWith("audio/") -> ".m4a"
        else -> ""
    }

    // ---------------------------------------------------------------- message actions

    fun openMenu(msg: ChatMessageDto) {
        // In selection mode a long press toggles selection instead of opening the menu.
        if (_state.value.selecting) {
            toggleSelect(msg.id)
            return
        }
        _state.update { it.copy(menuFor = msg) }
    }

    fun dismissMenu() {
        _state.update { it.copy(menuFor = null) }
    }

    fun openFailMenu(id: String) {
        _state.update { it.copy(failMenuId = id) }
    }

    fun dismissFailMenu() {
        _state.update { it.copy(failMenuId = null) }
    }

    /** Retry a failed message. */
    fun retrySend(id: String) {
        val st = _state.value
        // The fail menu closes first. On success the failed row is swapped for the returned
        // message and then passed through placeLiveMessage; other results only show a toast.
        _state.update { it.copy(failMenuId = null) }
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { resendFailedResult(this@ChatViewModel, st, id) }
            when (r) {
                is ChatRepository.SendResult.Ok -> _state.update { cur ->
                    cur.copy(messages = cur.messages.map { if (it.id == id) r.message else it }.placeLiveMessage(r.message))
                }
                is ChatRepository.SendResult.Failed -> toast(r.reason)
                is ChatRepository.SendResult.Err -> toast(r.message)
            }
        }
    }

    /** Drop a failed message from this device. */
    fun discardFailed(id: String) {
        val st = _state.value
        // Removed from state at once; removal from the repository runs in the background for this
        // device only, and its errors are ignored.
        _state.update { it.copy(failMenuId = null, messages = it.messages.filterNot { m -> m.id == id }) }
        viewModelScope.launch(Dispatchers.IO) { runCatching { chat.removeMessage(dialogId, st.kind, st.peer, id, "self") } }
    }

    fun copyMessages(context: Context, ids: List<String>) {
        val st = _state.value
        // Ids widen to whole albums and then map to loaded rows in that order; ids with no loaded
        // row are dropped.
        val rows = MessageActions.expandAlbumIds(ids, st.messages).mapNotNull { id -> st.messages.firstOrNull { it.id == id } }
        // A single row copies its bare text; several rows are joined with their sender names by
        // copyBlocks.
        val text = if (rows.size == 1) rows.first().text else MessageActions.copyBlocks(rows.map { resolveSenderName(it) to it })
        // Blank text copies nothing and leaves the menu and the selection as they are.
        if (text.isBlank()) return
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("message", text))
        _state.update { it.copy(menuFor = null, selecting = false, selectedIds = emptySet()) }
        toast("已复制")
    }

    fun startSelect(msg: ChatMessageDto) {
        _state.update { it.copy(menuFor = null, selecting = true, selectedIds = setOf(msg.id)) }
    }

    fun toggleSelect(id: String) {
        _state.update { st ->
            val next = if (id in st.selectedIds) st.selectedIds - id else st.selectedIds + id
            // Adding beyond MESSAGE_BATCH_LIMIT is refused with a toast, while removing is always
            // allowed; emptying the selection leaves selection mode.
            if (id !in st.selectedIds && st.selectedIds.size >= MessageActions.MESSAGE_BATCH_LIMIT) {
                return@update st.copy(toast = "最多选择 ${MessageActions.MESSAGE_BATCH_LIMIT} 条消息")
            }
            st.copy(selectedIds = next, selecting = next.isNotEmpty())
        }
    }

    fun clearSelection() {
        _state.update { it.copy(selecting = false, selectedIds = emptySet()) }
    }

    /** Open the delete sheet for [ids]. */
    fun askDelete(ids: List<String>) {
        val st = _state.value
        // Album members are expanded so an album is deleted whole; an empty result opens no sheet.
        val all = MessageActions.expandAlbumIds(ids, st.messages)
        if (all.isEmpty()) return
        val req = MessageActions.deleteRequest(st.kind, st.title, st.isAdmin, all, st.messages, chat.selfJid())
        _state.update {
            it.copy(
                menuFor = null,
                deleteConfirm = DeleteConfirm(all, req.bothLabel, req.both, req.adminMode, canUserAll = req.canUserAll, senderKey = req.senderKey, body = req.body),
            )
        }
    }

    fun setDeleteBoth(both: Boolean) {
        _state.update { it.copy(deleteConfirm = it.deleteConfirm?.copy(both = both)) }
    }

    fun setDeleteAdminAction(action: String) {
        _state.update { it.copy(deleteConfirm = it.deleteConfirm?.copy(adminAction = action)) }
    }

    fun dismissDelete() {
        _state.update { it.copy(deleteConfirm = null) }
    }

    fun confirmDelete() {
        val st = _state.value
        val req = st.deleteConfirm ?: return
        // The sheet and the selection close before any network call.
        _state.update { it.copy(deleteConfirm = null, selecting = false, selectedIds = emptySet()) }
        viewModelScope.launch {
            // An admin purge of one sender takes its own path and skips the per-message removal
            // entirely.
            if (req.adminMode && req.adminAction == "user" && req.senderKey.isNotBlank()) {
                val ok = withContext(Dispatchers.IO) { PurgeSenderCheck(this@ChatViewModel, req).invoke() }
                if (!ok) toast("删除失败")
                return@launch
            }
            // Admins always delete for everyone; other users only when the sheet offered the both
            // option and it was chosen.
            val scope = when {
                req.adminMode -> "both"
                req.bothLabel != null && req.both -> "both"
                else -> "self"
            }
            // GoneIds yields the ids actually removed; only those leave the list, and a reply or
            // edit pointing at them is dropped too.
            val gone = withContext(Dispatchers.IO) { GoneIds(req, this@ChatViewModel, st, scope).invoke() }
            _state.update { cur ->
                cur.copy(
                    messages = cur.messages.filterNot { it.id in gone },
                    replyTo = cur.replyTo?.takeIf { it.id !in gone },
                    editing = cur.editing?.takeIf { it.id !in gone },
                )
            }
            // Fewer removals than requested, for example 2 of 3, give a partial-failure toast.
            if (gone.size < req.ids.size) toast("部分消息删除失败")
        }
    }

    /** Open the forward picker for [ids]. */
    fun openForward(ids: List<String>) {
        val st = _state.value
        // Albums are expanded here as well, so forwarding one album member forwards the whole
        // album.
        val all = MessageActions.expandAlbumIds(ids, st.messages)
        if (all.isEmpty()) return
        _state.update { it.copy(menuFor = null, forwardIds = all) }
    }

    fun dismissForward() {
        _state.update { it.copy(forwardIds = null) }
    }

    /** Forward the picked messages (oldest first) with an optional note to every target. */
    fun forwardTo(targets: List<DialogDto>, note: String) {
        val st = _state.value
        val ids = st.forwardIds ?: return
        // Only loaded rows can be forwarded; ids without a loaded row are skipped.
        val msgs = st.messages.filter { it.id in ids }.sortedWith(ForwardToComparator<ChatMessageDto>())
        _state.update { it.copy(forwardIds = null, selecting = false, selectedIds = emptySet()) }
        // With no targets the picker still closes and the selection clears, but nothing is sent.
        if (targets.isEmpty()) return
        viewModelScope.launch {
            // A shared flag forwardToSend can set to false; it starts true, so the toast reports
            // success unless a failure is marked.
            val ok = Ref.BooleanRef().apply { element = true }
            withContext(Dispatchers.IO) { forwardToSend(targets, ok, note, msgs) }
            toast(if (ok.element) "已转发" else "部分消息转发失败")
            // Forwarding into this same dialog reloads it so the copies show up.
            if (targets.any { it.id == dialogId }) reload()
        }
    }

    /** Open the report sheet for a message (or the peer when [msg] is null). */
    fun openReport(msg: ChatMessageDto?) {
        val st = _state.value
        // A message report targets the message; peerJid is the chat peer in 1:1 chats and the
        // message sender elsewhere.
        val draft = if (msg != null) {
            ReportDraft(
                targetType = "message",
                targetId = msg.id,
                title = "举报消息",
                snapshot = MessageActions.quote(msg),
                peerJid = if (st.kind == "chat") st.peer.ifBlank { dialogId } else msg.fromId,
                groupId = if (st.kind == "group") dialogId else "",
                channelId = if (st.kind == "channel") dialogId else "",
            )
        } else {
            // A dialog report targets a group, channel or user by kind, with the peer, or the
            // dialog id when blank, as the target id.
            ReportDraft(
                targetType = when (st.kind) { "group" -> "group"; "channel" -> "channel"; else -> "user" },
                targetId = st.peer.ifBlank { dialogId },
                title = "举报",
                snapshot = st.title,
                peerJid = if (st.kind == "chat") st.peer.ifBlank { dialogId } else "",
                groupId = if (st.kind == "group") dialogId else "",
                channelId = if (st.kind == "channel") dialogId else "",
            )
        }
        _state.update { it.copy(menuFor = null, report = draft) }
    }

    fun dismissReport() {
        _state.update { it.copy(report = null) }
    }

    /** Upload one report screenshot; returns its address or null. */
    fun uploadReportImage(bytes: ByteArray, mime: String): String? = chat.uploadReportImage(bytes, mime)

    fun submitReport(reasonCode: String, note: String, attachments: List<String>) {
        val draft = _state.value.report ?: return
        viewModelScope.launch {
            // The repository answers the confirmation text on success and null on failure.
            val done = withContext(Dispatchers.IO) { submitReportToast(draft, reasonCode, note, attachments) }
            // The sheet stays open on failure so the user can try again.
            if (done != null) _state.update { it.copy(report = null) }
            toast(done ?: "举报失败")
        }
    }

    // ---------------------------------------------------------------- relation

    fun askBlock() {
        _state.update { it.copy(blockConfirm = true, moreOpen = false) }
    }

    fun dismissBlock() {
        _state.update { it.copy(blockConfirm = false) }
    }

    fun confirmBlock() {
        val st = _state.value
        // The action toggles from state at tap time: it blocks when not blocked and unblocks when
        // blocked.
        val block = !st.blockedByMe
        _state.update { it.copy(blockConfirm = false) }
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { setBlockedResult(st, block) }
            // On success composerLocked is set to the block flag itself rather than combined with
            // other locks, and a returned notice row is placed into the list.
            r.onSuccess { notice ->
                _state.update { cur ->
                    cur.copy(
                        blockedByMe = block,
                        composerLocked = block,
                        composerLockHint = if (block) "你已屏蔽对方" else "",
                        messages = if (notice != null) cur.messages.placeLiveMessage(notice) else cur.messages,
                    )
                }
                toast(if (block) "已屏蔽" else "已解除屏蔽")
            }.onFailure { toast(it.message ?: "操作失败") }
        }
    }

    fun askRemoveFriend() {
        _state.update { it.copy(removeFriendConfirm = true, moreOpen = false) }
    }

    fun dismissRemoveFriend() {
        _state.update { it.copy(removeFriendConfirm = false) }
    }

    fun confirmRemoveFriend() {
        val st = _state.value
        _state.update { it.copy(removeFriendConfirm = false) }
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { RemoveFriendResult(this@ChatViewModel, st.peer.ifBlank { dialogId }).invoke() }
            r.onSuccess {
                // Only stranger flips; relationKnown and the other relation fields stay.
                _state.update { it.copy(stranger = true) }
                toast("已删除好友")
            }.onFailure { toast(it.message ?: "删除失败") }
        }
    }

    fun openAddFriend() {
        _state.update { it.copy(addFriendOpen = true, moreOpen = false) }
    }

    fun dismissAddFriend() {
        _state.update { it.copy(addFriendOpen = false) }
    }

    fun sendFriendRequest(note: String) {
        val st = _state.value
        _state.update { it.copy(addFriendOpen = false) }
        viewModelScope.launch {
            // The repository returns an error text, or null on success.
            val err = withContext(Dispatchers.IO) { sendFriendRequestErr(st.peer.ifBlank { dialogId }, note) }
            toast(err ?: "好友申请已发送")
        }
    }

    // ---------------------------------------------------------------- history

    fun askClear() {
        _state.update { it.copy(clearConfirm = true, moreOpen = false) }
    }

    fun setClearForBoth(both: Boolean) {
        _state.update { it.copy(clearForBoth = both) }
    }

    fun dismissClear() {
        _state.update { it.copy(clearConfirm = false) }
    }

    fun confirmClear() {
        val st = _state.value
        _state.update { it.copy(clearConfirm = false) }
        viewModelScope.launch {
            // Clearing for both sides is only requested in 1:1 chats; the choice is ignored for
            // other kinds.
            val r = withContext(Dispatchers.IO) { ClearHistoryResult(this@ChatViewModel, st, st.kind == "chat" && st.clearForBoth).invoke() }
            // The returned rows replace the list, and reply, edit and selection reset because they
            // may point at cleared rows.
            r.onSuccess { left -> _state.update { it.copy(messages = left, replyTo = null, editing = null, selecting = false, selectedIds = emptySet()) } }
                .onFailure { toast(it.message ?: "清空失败") }
        }
    }

    fun setAutoDelete(hours: Int) {
        val st = _state.value
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { setAutoDeleteResult(st, hours) }
            // A returned notice row is placed first, then dropExpired removes rows outside the new
            // window.
            r.onSuccess { notice ->
                _state.update { cur ->
                    cur.copy(
                        autoDeleteHours = hours,
                        messages = (if (notice != null) cur.messages.placeLiveMessage(notice) else cur.messages).dropExpired(hours),
                    )
                }
            }.onFailure { toast(it.message ?: "设置失败") }
        }
    }

    /** Drop this conversation from the device; true when it was removed. */
    suspend fun deleteLocal(): Boolean = withContext(Dispatchers.IO) { deleteLocalDialogOk() }

    /** Leave this group or unsubscribe from this channel; true when done. */
    suspend fun leave(): Boolean {
        val kind = _state.value.kind
        // Channels unsubscribe; every other kind goes through leaveGroupResult.
        val r = withContext(Dispatchers.IO) { if (kind == "channel") leaveChannelResult() else leaveGroupResult() }
        r.onFailure { toast(it.message ?: "退出失败") }
        return r.isSuccess
    }

    // ---------------------------------------------------------------- search

    fun openSearch() {
        _state.update { it.copy(searchOpen = true, searchQuery = "", moreOpen = false) }
    }

    fun setSearchQuery(q: String) {
        _state.update { it.copy(searchQuery = q) }
    }

    fun closeSearch() {
        _state.update { it.copy(searchOpen = false, searchQuery = "") }
    }

    /** Highlight a loaded message; false when it is not loaded. */
    fun focusMessage(id: String): Boolean {
        val st = _state.value
        val hit = st.messages.firstOrNull { it.id == id } ?: return false
        // Only loaded messages can be focused; search closes and flashId marks the row.
        _state.update { it.copy(flashId = hit.id, searchOpen = false) }
        viewModelScope.launch {
            kotlinx.coroutines.delay(1600L)
            // After 1.6 s the flash clears, but only if it still marks this row, so a newer focus
            // is not cut short.
            _state.update { if (it.flashId == hit.id) it.copy(flashId = "") else it }
        }
        return true
    }

    // ---------------------------------------------------------------- pins

    fun openPinDraft(msg: ChatMessageDto) {
        _state.update { it.copy(menuFor = null, pinDraft = PinDraft(msg.id, MessageActions.quote(msg))) }
    }

    fun setPinNotify(notify: Boolean) {
        _state.update { it.copy(pinDraft = it.pinDraft?.copy(notify = notify)) }
    }

    fun dismissPinDraft() {
        _state.update { it.copy(pinDraft = null) }
    }

    fun confirmPin() {
        val draft = _state.value.pinDraft ?: return
        _state.update { it.copy(pinDraft = null) }
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { PinResult(this@ChatViewModel, draft).invoke() }
            // A new pin also resets pinDismissedId, so the bar shows again even after an earlier
            // pin was hidden.
            r.onSuccess { pin -> _state.update { it.copy(pinnedOriginId = pin.originId, pinnedPreview = pin.preview, pinDismissedId = "") } }
                .onFailure { toast(it.message ?: "置顶失败") }
        }
    }

    fun unpin() {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { unpinResult() }
            r.onSuccess { _state.update { it.copy(pinnedOriginId = "", pinnedPreview = "") } }
                .onFailure { toast(it.message ?: "取消置顶失败") }
        }
    }

    /** Hide the pin bar for the current pin on this screen. */
    fun dismissPinBar() {
        // Remembers which pin was hidden by its origin id rather than by a flag.
        _state.update { it.copy(pinDismissedId = it.pinnedOriginId) }
    }

    // ---------------------------------------------------------------- rooms

    fun joinGroup() {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { joinGroupResult() }
            r.onSuccess {
                _state.update { it.copy(joined = true, showJoinGroup = false) }
                // The flags flip before the peer step and the reload, so the join button
                // disappears at once; failures of ensureJoinedPeer are ignored.
                withContext(Dispatchers.IO) { runCatching { ensureJoinedPeer(this@ChatViewModel, _state.value) } }
                reload()
            }.onFailure { toast(it.message ?: "加入失败") }
        }
    }

    fun subscribeChannel() {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { chat.joinChannel(dialogId) }
            r.onSuccess {
                _state.update { it.copy(joined = true, showSubscribe = false) }
                // A reload follows success so the now visible history and the posting rights come
                // from the server.
                reload()
            }.onFailure { toast(it.message ?: "订阅失败") }
        }
    }

    // ---------------------------------------------------------------- links

    /** Resolve the link card of [msg] to a dialog, or hand back the external address. */
    fun openLink(msg: ChatMessageDto, onOpened: (OpenedLink) -> Unit) {
        val url = msg.linkUrl
        viewModelScope.launch {
            // Checked first: a chatroom address in linkGroupId opens the chatroom whatever
            // linkKind says.
            if (ChatroomWire.isRoomJid(msg.linkGroupId)) {
                onOpened(OpenedLink.Dialog(msg.linkGroupId, msg.title.ifBlank { msg.linkSiteName }, "chatroom", msg.linkGroupId))
                return@launch
            }
            // Group and channel cards open directly when their id is present; with a blank id
            // control falls through to the short-link path below.
            when (msg.linkKind) {
                "group" -> if (msg.linkGroupId.isNotBlank()) {
                    onOpened(OpenedLink.Dialog(msg.linkGroupId, msg.linkSiteName, "group", msg.linkGroupId))
                    return@launch
                }
                "channel" -> if (msg.linkChannelId.isNotBlank()) {
                    onOpened(OpenedLink.Dialog(msg.linkChannelId, msg.linkSiteName, "channel", msg.linkChannelId))
                    return@launch
                }
                "group-invite", "channel-invite" -> if (msg.linkInviteToken.isNotBlank()) {
                    // Invite tokens are accepted on the server first and the joined dialog opens
                    // from the answer; a failure shows a toast and never falls through.
                    val r = withContext(Dispatchers.IO) {
                        if (msg.linkKind == "group-invite") chat.acceptGroupInvite(msg.linkInviteToken) else chat.acceptChannelInvite(msg.linkInviteToken)
                    }
                    r.onSuccess { j ->
                        val k = if (msg.linkKind == "group-invite") "group" else "channel"
                        onOpened(OpenedLink.Dialog(j.id, j.title, k, j.id))
                    }.onFailure { toast(it.message ?: "邀请已失效") }
                    return@launch
                }
            }
            // Without an address nothing opens.
            if (url.isBlank()) return@launch
            val d = withContext(Dispatchers.IO) { runCatching { chat.resolveShortLink(url) }.getOrNull() }
            // A short link the repository resolves opens inside the app; anything else, a resolve
            // error included, goes out as external.
            if (d != null) onOpened(OpenedLink.Dialog(d.id, d.title, d.kind, d.peer)) else onOpened(OpenedLink.External(url))
        }
    }

    /** Open the chat of a mentioned user. */
    fun openMention(mention: String, msg: ChatMessageDto, context: Context, st: ChatUiState, onOpenChat: (String, String, String, String) -> Unit) {
        // Example: a mention written with spaces around @ Bob ends up as Bob.
        val nick = mention.trim().removePrefix("@").trim()
        if (nick.isBlank()) return
        viewModelScope.launch {
            val hit = withContext(Dispatchers.IO) {
                // Only a directory hit matching name, public id or the address local part,
                // case-insensitively, counts, and the first such hit wins; a search error acts as
                // no hit.
                runCatching { chat.searchDirectory(nick) }.getOrDefault(emptyList())
                    .firstOrNull { it.name.equals(nick, true) || it.publicId.equals(nick, true) || it.jid.substringBefore("@").equals(nick, true) }
            }
            // The user's own account is reported as not found rather than opening a chat with
            // oneself.
            if (hit == null || chat.isSelfPeer(hit.jid)) {
                toast("找不到该用户")
                return@launch
            }
            onOpenChat(hit.jid, hit.name, "chat", hit.jid)
        }
    }

    /** Open the chat a forwarded message came from. */
    fun openForwardOrigin(msg: ChatMessageDto, st: ChatUiState, context: Context, onOpenChat: (String, String, String, String) -> Unit) {
        // The resource after a slash is dropped; forwards from this very dialog or its peer do
        // nothing.
        val jid = msg.forwardFromJid.substringBefore("/")
        if (jid.isBlank() || jid == st.peer || jid == dialogId) return
        val name = resolveForwardName(msg)
        when {
            // Order matters: chatroom addresses are checked before the conference test, and self
            // comes last before the plain chat fallback.
            ChatroomWire.isRoomJid(jid) -> onOpenChat(jid, name, "chatroom", jid)
            jid.contains("@conference.") -> onOpenChat(jid, name, "group", jid)
            chat.isSelfPeer(jid) -> return
            else -> onOpenChat(jid, name, "chat", jid)
        }
    }

    // ---------------------------------------------------------------- comments

    fun openComments(msg: ChatMessageDto, album: List<ChatMessageDto> = emptyList()) {
        _state.update {
            // State resets for the new post before the first page loads.
            it.copy(commentPost = msg, commentAlbum = album, commentMessages = emptyList(), commentDraft = "", commentLoading = true, commentHasMore = false)
        }
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { loadCommentPage(this@ChatViewModel, msg) }
            // A page arriving after the user switched or closed the post is discarded.
            r.onSuccess { page ->
                _state.update { cur ->
                    if (cur.commentPost?.id != msg.id) return@update cur
                    cur.copy(commentMessages = page.comments, commentLoading = false, commentHasMore = page.hasMore)
                }
            }.onFailure {
                _state.update { cur -> cur.copy(commentLoading = false) }
                toast(it.message ?: "评论加载失败")
            }
        }
    }

    fun closeComments() {
        _state.update { it.copy(commentPost = null, commentAlbum = emptyList(), commentMessages = emptyList(), commentDraft = "") }
    }

    fun setCommentDraft(text: String) {
        _state.update { it.copy(commentDraft = text) }
    }

    fun loadOlderComments() {
        val st = _state.value
        val post = st.commentPost ?: return
        // The offset is the number of comments loaded; duplicates are filtered and the list is
        // sorted by createdAt again.
        if (st.commentLoadingMore || !st.commentHasMore) return
        _state.update { it.copy(commentLoadingMore = true) }
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { loadOlderCommentsPage(post, st.commentMessages.size) }
            r.onSuccess { page ->
                _state.update { cur ->
                    val known = cur.commentMessages.map { it.id }.toHashSet()
                    cur.copy(
                        commentMessages = (page.comments.filter { it.id !in known } + cur.commentMessages).sortedBy { it.createdAt },
                        commentLoadingMore = false,
                        commentHasMore = page.hasMore,
                    )
                }
            }.onFailure { _state.update { cur -> cur.copy(commentLoadingMore = false) } }
        }
    }

    fun sendComment() {
        val st = _state.value
        val post = st.commentPost ?: return
        val body = st.commentDraft.trim()
        // An empty body or a send in progress is ignored.
        if (body.isEmpty() || st.commentSending) return
        _state.update { it.copy(commentSending = true) }
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { sendCommentSent(post, body) }
            r.onSuccess { sent -> applyCommentSent(post, sent) }
                .onFailure { toast(it.message ?: "评论发送失败") }
            // The draft clears only on success, so a failed comment can be sent again.
            _state.update { it.copy(commentSending = false, commentDraft = if (r.isSuccess) "" else it.commentDraft) }
        }
    }

    /** Send picked files as comment media under the open post. */
    fun sendCommentMedia(context: Context, items: List<PendingAttach>) {
        val post = _state.value.commentPost ?: return
        val app = context.applicationContext
        val caption = _state.value.commentDraft.trim()
        _state.update { it.copy(commentSending = true) }
        viewModelScope.launch {
            val parts = withContext(Dispatchers.IO) { items.mapNotNull { readAttach(app, it) } }
            // Reading is all or nothing: if any file cannot be read, nothing is sent.
            if (parts.size != items.size) {
                _state.update { it.copy(commentSending = false) }
                toast("无法读取所选文件")
                return@launch
            }
            // Several parts share one group id; a single part gets none.
            val gid = if (parts.size > 1) UUID.randomUUID().toString() else ""
            parts.forEachIndexed { idx, part ->
                val r = withContext(Dispatchers.IO) { sendCommentPartsResult(post, idx, caption, part, gid, parts) }
                r.onSuccess { sent -> applyCommentSent(post, sent) }.onFailure { toast(it.message ?: "评论发送失败") }
            }
            // The caption draft clears once every part was tried.
            _state.update { it.copy(commentSending = false, commentDraft = "") }
        }
    }

    private fun applyCommentSent(post: ChatMessageDto, sent: ChatRepository.CommentSent) {
        // The comment is appended only if its post is still open, but the count reaches both the
        // open post and the matching row in the list.
        _state.update { cur ->
            cur.copy(
                commentMessages = if (cur.commentPost?.id == post.id) cur.commentMessages + sent.message else cur.commentMessages,
                commentPost = cur.commentPost?.let { if (it.id == post.id) it.copy(commentCount = sent.commentCount) else it },
                messages = cur.messages.map { if (it.id == post.id) it.copy(commentCount = sent.commentCount) else it },
            )
        }
    }

    // ---------------------------------------------------------------- reactions / polls / previews

    /**
     * Reactions: the wire and the server carry no reaction form, so a tap only tells the user.
     */
    fun react(messageId: String, emoji: String) {
        toast("暂不支持表情回应")
    }

    /** Polls: no poll form exists on the wire or the server, so a vote only tells the user. */
    fun votePoll(messageId: String, optionId: String) {
        toast("暂不支持投票")
    }

    /** Unfurl the link of a message that has no card yet and keep the card. */
    fun loadLinkPreview(messageId: String) {
        val msg = _state.value.messages.firstOrNull { it.id == messageId } ?: return
        val url = msg.linkUrl.ifBlank { firstUrl(msg.text) }
        // Skips rows with no address, rows that already carry a card kind, and rows another unfurl
        // has claimed; add doubles as the claim.
        if (url.isBlank() || msg.linkKind.isNotBlank() || !roomLinkInFlight.add(msg.id)) return
        viewModelScope.launch {
            val card = withContext(Dispatchers.IO) { unfurlLinkCard(url) }
            // The claim is released whether or not a card came back, so a later call may try
            // again.
            roomLinkInFlight.remove(msg.id)
            if (card == null) return@launch
            val patched = card.applyTo(msg)
            // The patched row goes to resolveLinkCard before state changes, and the list swap is
            // by id so rows added meanwhile survive.
            withContext(Dispatchers.IO) { resolveLinkCard(this@ChatViewModel, patched) }
            _state.update { cur -> cur.copy(messages = cur.messages.map { if (it.id == msg.id) patched else it }) }
        }
    }

    /** Makes [ChatViewModel] instances with the route's arguments. */
    class Factory(
        private val dialogId: String,
        private val title: String,
        private val kind: String,
        private val peer: String,
        private val repo: ChatRepository,
        private val token: () -> String?,
        private val peerNames: PeerNames?,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: whatever class is requested, a ChatViewModel is returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ChatViewModel(dialogId, title, kind, peer, repo, token, peerNames) as T
    }
}
