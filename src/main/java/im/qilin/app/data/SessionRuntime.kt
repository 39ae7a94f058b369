/*
 * Keeps one XMPP session per logged-in account and turns what it delivers into local storage and
 * UI signals. startIfLoggedIn builds the session under a mutex, then launches one collector per
 * session stream: messages, channel notices, receipts, chat states, friend signals, memberships,
 * room profiles and status. Those collectors route into persistIncoming, persistChannelNotice,
 * persistReceipt and similar methods, each of which writes through LocalStore and then emits on a
 * shared flow that screens observe. A separate loop, armed once per account, fetches auto-delete
 * policies every five minutes and trims history through applyAgeFloor. stop cancels every job,
 * drops the session and resets presence and composing state, so startIfLoggedIn must run again
 * before traffic resumes.
 */
package im.qilin.app.data

import im.qilin.app.call.CallSession
import im.qilin.app.crypto.OmemoService
import im.qilin.app.data.local.LocalStore
import im.qilin.xmpp.ChannelNotice
import im.qilin.xmpp.ForwardRef
import im.qilin.xmpp.IncomingChat
import im.qilin.xmpp.IncomingChatState
import im.qilin.xmpp.IncomingReceipt
import im.qilin.xmpp.MembershipNotice
import im.qilin.xmpp.PresenceBook
import im.qilin.xmpp.ReplyRef
import im.qilin.xmpp.RoomProfileNotice
import im.qilin.xmpp.SelfClearNotice
import im.qilin.xmpp.XmppSession
import im.qilin.xmpp.XmppStatus
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Chat runtime: owns the live XMPP session, persists incoming traffic into
 * [LocalStore] and runs the periodic auto-delete sweep.
 */
class SessionRuntime(
    private val store: SessionStore,
    private val local: LocalStore,
    internal val omemo: OmemoService? = null,
    private val peers: PeerNames? = null,
    val calls: CallSession,
) {
    /**
     * All collectors, sweeps and fire-and-forget work run here. SupervisorJob keeps one failing
     * child from cancelling the others. Nothing in this class cancels the scope itself, so stop
     * cancels only the individual jobs.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the current session. Several loops compare it by identity (!==) to detect that a newer
     * session has replaced the one they started with.
     */
    internal val sessionRef = AtomicReference<XmppSession?>(null)
    /**
     * One job per session stream. They are replaced together when a new session is built and
     * cancelled together in stop.
     */
    private var collectJob: Job? = null
    private var channelJob: Job? = null
    private var receiptJob: Job? = null
    private var chatStateJob: Job? = null
    private var friendJob: Job? = null
    private var publishJob: Job? = null
    /**
     * Makes the check-existing, build and swap sequence in startIfLoggedIn atomic across
     * concurrent callers.
     */
    private val startMutex = Mutex()
    // Serializes member-room join + MAM work so two refreshes never overlap.
    private val occupyMutex = Mutex()
    // Bodies the un-ack heal already resent in this process; each message is
    // healed at most once.
    private val healedIds = ConcurrentHashMap.newKeySet<String>()

    // Last Message Correction: logical target id keyed by the replacing
    // message's stanza id.
    private val corrections = ConcurrentHashMap<String, String>()

    /**
     * True only while the current session's status is Online. It is written by the status
     * collector and cleared by stop.
     */
    internal val _online = MutableStateFlow(false)
    val online: StateFlow<Boolean> = _online.asStateFlow()

    /** Single presence board of this runtime; reset on [stop]. */
    val presence: PresenceBook = PresenceBook()

    /** Dialog ids touched by a delivery/read receipt. */
    private val _receiptDialogIds = MutableSharedFlow<String>(extraBufferCapacity = 32)
    /**
     * The extra buffer lets up to 32 pending dialog ids queue for slow collectors before emit
     * suspends. With no subscriber at all, emitted values are simply dropped.
     */
    val receiptDialogIds: SharedFlow<String> = _receiptDialogIds.asSharedFlow()

    /** (dialogId, pinnedOriginId, preview) for live pin/unpin notices. */
    private val _groupPins = MutableSharedFlow<GroupPinUpdate>(extraBufferCapacity = 16)
    /**
     * Fed with tryEmit, so an update is dropped rather than waited on when 16 are already buffered
     * for a slow collector.
     */
    val groupPins: SharedFlow<GroupPinUpdate> = _groupPins.asSharedFlow()

    /** Dialogs whose history an auto-delete floor just trimmed. */
    private val _purgedDialogs = MutableSharedFlow<AutoDeleteSweep>(extraBufferCapacity = 16)
    /**
     * applyAgeFloor emits one entry per dialog, and only when a sweep actually trimmed that
     * dialog.
     */
    val purgedDialogs: SharedFlow<AutoDeleteSweep> = _purgedDialogs.asSharedFlow()

    /** Group/channel profile notices after they were applied locally. */
    private val _roomProfiles = MutableSharedFlow<RoomProfileNotice>(extraBufferCapacity = 16)
    val roomProfiles: SharedFlow<RoomProfileNotice> = _roomProfiles.asSharedFlow()

    /** Existing dialog state changed without a new message: auto-delete,
     *  clear, group join or profile change. */
    private val _dialogTouches = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /**
     * Emitted by adoptJoinedGroup, applySelfClear, applyRoomProfile, the sweep and touchDialog. It
     * carries only the dialog id, so listeners reload the dialog themselves.
     */
    val dialogTouches: SharedFlow<String> = _dialogTouches.asSharedFlow()

    /**
     * Reads through to the current session on every access. A flow obtained before a session swap
     * therefore still belongs to the old session. The value is null before the first start and
     * after stop.
     */
    val incoming: SharedFlow<IncomingChat>? get() = sessionRef.get()?.incoming

    /**
     * Same read-through behaviour as incoming: null whenever no session is set.
     */
    val bootstrap: SharedFlow<Unit>? get() = sessionRef.get()?.bootstrap

    /** The live connection or null. */
    fun xmpp(): XmppSession? = sessionRef.get()

    /** Signal that an existing dialog changed; blank ids are ignored. */
    fun touchDialog(id: String) { if (id.isNotBlank()) _dialogTouches.tryEmit(id) }

    /** A group was joined: create its dialog, join the room and backfill its
     *  recent history. */
    fun prefetchJoinedGroup(roomJid: String, title: String, isPublic: Boolean) {
        // Without a logged-in account there is no store key for the dialog, so the call does
        // nothing.
        val account = store.session?.jid ?: return
        if (roomJid.isBlank()) return
        // Wraps the arguments as a "group" membership notice so the server-pushed membership path
        // is reused. The work runs asynchronously, and the caller is not told when the join or
        // backfill finishes.
        scope.launch { adoptJoinedGroup(account, MembershipNotice("group", roomJid, title, isPublic)) }
    }

    /** Nudge the friend screens to re-fetch. */
    fun pokeFriendRequests() { _friendSignals.tryEmit(Unit) }

    /** Nudge system listeners to re-pull their state. */
    fun pokeSystem() { _systemSignals.tryEmit(Unit) }

    /**
     * Pokes use tryEmit with a buffer of 8. Because a signal carries no data, a dropped poke adds
     * nothing that a buffered one does not already request.
     */
    private val _friendSignals = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val friendSignals: SharedFlow<Unit> = _friendSignals.asSharedFlow()
    private val _systemSignals = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val systemSignals: SharedFlow<Unit> = _systemSignals.asSharedFlow()

    /** Probe the presence of the given peers (see XmppSession.probeIdle). */
    fun probeChatPresence(peers: Collection<String>) { xmpp()?.probeIdle(peers) }

    // ── Chatroom presence ────────────────────────────────────────────────
    val chatroomPresence get() = _chatroomPresence
    /**
     * Its activeRoom decides in persistIncoming which chatroom's traffic is kept; all other
     * chatroom messages are discarded.
     */
    private val _chatroomPresence = ChatroomPresence()
    val activeChatroom: String? get() = _chatroomPresence.activeRoom

    /**
     * Suspends while this account stays in chatroom [roomJid] on [session]. True once it was
     * removed (kicked, or the room destroyed); false when [session] went offline or was replaced.
     */
    suspend fun awaitChatroomRemoval(session: XmppSession, roomJid: String): Boolean {
        // Polls once per second, and the order of checks matters. A destroyed room reports removal
        // even if the session has since gone offline. Offline or replaced sessions are detected
        // before the role check, so a role lost with a dropped connection returns false instead of
        // counting as a removal.
        while (true) {
            if (session.wasChatroomDestroyed(roomJid)) return true
            if (sessionRef.get() !== session || session.status.value != XmppStatus.Online) return false
            // No role any more: the room no longer counts us as an occupant.
            if (session.chatroomRole(roomJid) == null) return true
            delay(1_000L)
        }
    }

    // ── Composing indicator (✏️) ─────────────────────────────────────────
    private val _composingPeers = MutableStateFlow<Map<String, Long>>(emptyMap())
    /** Bare JIDs of peers currently composing → last-seen millis. */
    val composingPeers: StateFlow<Map<String, Long>> = _composingPeers.asStateFlow()

    /** The dialog currently on screen — incoming messages there count as viewed. */
    private var openDialogId: String? = null
    /**
     * Passed by persistIncoming and persistChannelNotice as the viewing flag for matching dialogs;
     * stop resets it to null.
     */
    fun setOpenDialog(dialogId: String?) { openDialogId = dialogId }

    /**
     * Records that stanza stanzaId replaces targetId. Blank ids and self-references are ignored,
     * so the map never points a message at itself. persistIncoming falls back to this map when an
     * incoming correction carries no replaceId.
     */
    fun noteCorrection(stanzaId: String, targetId: String) {
        if (stanzaId.isNotBlank() && targetId.isNotBlank() && stanzaId != targetId) {
            corrections[stanzaId] = targetId
        }
    }

    /**
     * Drops one recorded correction. Nothing else here removes entries, and stop does not clear
     * the map.
     */
    fun forgetCorrection(stanzaId: String) { corrections.remove(stanzaId) }

    /**
     * Returns an empty string instead of null when no correction was recorded.
     */
    fun correctionTarget(stanzaId: String): String = corrections[stanzaId].orEmpty()

    /**
     * Uses OMEMO's rendering when the service exists and returns a value. Otherwise a body with
     * the encrypted prefix becomes a fixed placeholder, and any other body is returned trimmed.
     */
    fun displayBody(raw: String): String = omemo?.displayBody(raw) ?: companionDisplayBody(raw)

    /**
     * Collector jobs for memberships and room-profile notices, swapped and cancelled with the
     * other per-session jobs.
     */
    private var roomJob: Job? = null
    private var memberJob: Job? = null

    /** Membership notice for a group: create its dialog, join the room and
     *  backfill its recent history. */
    internal suspend fun adoptJoinedGroup(account: String, note: MembershipNotice) {
        // Only "group" notices are acted on; every other kind is ignored.
        when (note.kind) {
            "group" -> {
                if (note.id.isNullOrBlank()) return
                // note.id is normalized to a room JID, and nothing is created when that yields
                // blank or null.
                val jid = XmppAddresses.roomJid(note.id)
                if (jid.isNullOrBlank()) return
                // The dialog is created before the session check, so the group appears locally
                // even while offline. Joining and backfill happen only with a live session.
                local.ensureGroupDialog(account, jid, note.title, note.isPublic)
                _dialogTouches.emit(jid)
                val xmpp = sessionRef.get() ?: return
                val muc = account.substringBefore("@")
                xmpp.joinMuc(jid, muc)
                // Stores the latest 50 archived room messages through persistIncoming. Notices,
                // corrections and retractions in the backlog are therefore handled as live traffic
                // would be.
                for (c in xmpp.mamFetchLatest(jid, 50, true, muc)) persistIncoming(account, c)
            }
            else -> {}
        }
    }

    /** Another device of this account cleared a conversation: apply the later
     *  of the carried and the stored cutoff as clear floor and post a
     *  cleared notice. */
    internal suspend fun applySelfClear(account: String, note: SelfClearNotice) {
        // A peer with no local dialog is ignored.
        val dialog = local.findDialogIdByPeer(account, note.peer) ?: return
        val current = local.autoDeletePolicy(account, dialog)
        // ISO timestamps compare lexically; keep the later cutoff.
        val canonicalCleared = if (note.clearedAt > current.clearedAt) note.clearedAt else current.clearedAt
        // The hours setting is preserved; only the cleared cutoff changes.
        local.setAutoDeletePolicy(account, dialog, canonicalCleared, current.hours)
        // Applied authoritatively, as persistIncoming does for a received history-cleared notice.
        local.applyClearedFloor(
            account, dialog, canonicalCleared, authoritative = true)
        _dialogTouches.emit(dialog)
        // The synthetic notice id is derived from the cutoff, so repeated clears with the same
        // cutoff produce the same id. It is only emitted; this method does not store it through
        // saveMessage.
        _persistedMessages.emit(ChatMessageDto(
            id = "clear-$canonicalCleared",
            dialogId = dialog,
            fromId = "",
            fromName = "",
            text = "历史消息已清除",
            createdAt = canonicalCleared,
            mine = false,
            mediaKind = "notice",
            noticeKind = "history-cleared"))
    }

    /**
     * Maps a bare JID to the arrival time of its composing signal. Entries leave only on an
     * explicit non-composing state or on stop; nothing here expires old timestamps.
     */
    internal fun applyChatState(st: IncomingChatState) {
        val peer = PresenceBook.bare(st.fromBare)
        if (peer.isBlank()) return
        _composingPeers.value = if (st.composing) {
            _composingPeers.value + (peer to System.currentTimeMillis())
        } else {
            _composingPeers.value - peer
        }
    }

    /** Persist a receipt and announce the dialog it touched. */
    internal suspend fun persistReceipt(account: String, receipt: IncomingReceipt) {
        // applyReceipt returns the dialog of the acknowledged message. An unknown originId returns
        // early, so nothing is emitted.
        val dialogId = local.applyReceipt(account, receipt.originId, receipt.kind)
            ?: return
        _receiptDialogIds.emit(dialogId)
    }

    /**
     * Un-ack heal: for each of my 1:1 text messages from the last two hours
     * whose originId the peer's archive does not hold, re-encrypt the body and
     * resend it under the SAME originId. Each body is tried at most once per
     * process via [healedIds].
     */
    internal suspend fun healUnacked(account: String, xmpp: XmppSession) {
        // 2 * 60 * 60 = 7200 seconds before now, formatted by Instant.toString as an ISO-8601 UTC
        // string for comparison with stored timestamps.
        val since = Instant.now().minusSeconds(2L * 60 * 60).toString()
        // A store failure yields an empty list, so the heal is skipped instead of throwing inside
        // the status collector.
        val recent = runCatching { local.recentMineText(account, since) }.getOrDefault(emptyList())
        for (m in recent) {
            val origin = m.originId
            val body = m.text
            // healedIds.add returns false for an origin already tried, which enforces the
            // once-per-process rule. The branches below that call remove release the id again, so
            // those cases are retried on a later Online transition.
            if (origin.isBlank() || body.isBlank() || !healedIds.add(origin)) continue
            val dlg = local.getDialog(account, m.dialogId)
            // The peer comes from the dialog row when that looks like a JID; otherwise the dialog
            // id itself is used.
            val peer = dlg?.peer?.takeIf { it.contains("@") }
                ?: m.dialogId.takeIf { it.contains("@") }
            // Conference and chatroom targets are excluded and their ids released, because only
            // 1:1 messages are healed.
            if (peer.isNullOrBlank() || peer.contains("@conference.") || ChatroomWire.isRoomJid(peer)) {
                healedIds.remove(origin); continue        // 1:1 only
            }
            // Ask the peer's archive whether a message with this originId exists.
            val batch = xmpp.mamFetchLatest(peer, 40)
            // An empty batch confirms nothing, so the id is released for a later attempt instead
            // of resending now.
            if (batch.isEmpty()) {
                healedIds.remove(origin); continue
            }
            // When the origin is found, the id stays in healedIds, so this message is not checked
            // again in this process.
            if (batch.any { it.originId == origin }) continue   // body landed
            // Body is missing → re-encrypt and resend under the same originId.
            val o = omemo ?: continue
            // Reply and forward references are rebuilt from the stored row, so the resent payload
            // carries the same context as the stored message.
            val reply = m.replyToId.takeIf { it.isNotBlank() }?.let {
                ReplyRef(it, m.replyToJid, m.replyToName, m.replyToBody)
            }
            val forward = if (m.forwardFromJid.isBlank() && m.forwardFromName.isBlank()) null
                else ForwardRef(m.forwardFromJid, m.forwardFromName)
            // Encryption errors are caught and treated like an empty result.
            val encrypted = runCatching {
                o.encryptPayload(peer, MessageWire.textPayload(body, reply, forward), xmpp.connection())
            }.getOrNull()
            if (encrypted.isNullOrBlank()) { healedIds.remove(origin); continue }
            // Sent under the original originId, not a fresh one. A failed send releases the id for
            // the next Online transition.
            if (xmpp.sendChat(peer, encrypted, id = origin).isFailure) {
                healedIds.remove(origin)
            }
        }
    }

    /** Fire-and-forget [awaitMemberRooms]. */
    fun refreshMemberRooms() {
        // These checks run before launching, so an offline call returns at once. awaitMemberRooms
        // repeats them because the state may change before the coroutine runs.
        val s = sessionRef.get() ?: return
        if (s.status.value != XmppStatus.Online) return
        scope.launch { awaitMemberRooms() }
    }

    /** Join and backfill all member group rooms NOW and wait until done. Runs
     *  on the serialized occupy mutex. No-op when not Online. */
    suspend fun awaitMemberRooms() {
        val s = sessionRef.get() ?: return
        if (s.status.value != XmppStatus.Online) return
        val account = store.session?.jid ?: return
        // While this lock is held, a second refresh waits for the first to finish and then
        // re-checks, instead of joining rooms twice in parallel.
        occupyMutex.withLock {
            // A newer socket replaced this one, or the account changed → the
            // member-room set may differ; never join a stale account's rooms.
            if (sessionRef.get() !== s || s.status.value != XmppStatus.Online) return
            // The account is checked again inside the lock because a logout or account switch may
            // have happened while waiting.
            if (store.session?.jid != account) return
            occupyMemberRooms(account, s)
        }
    }

    /** Join every group room known from the local dialog list and persist its
     *  recent MAM history; stops when the socket was replaced. */
    private suspend fun occupyMemberRooms(account: String, xmpp: XmppSession) {
        // The room list comes only from local dialog metadata, so rooms unknown to LocalStore are
        // not joined.
        val mucNick = account.substringBefore("@")
        val rooms = local.loadDialogMetas(account)
            .filter { it.kind == "group" }
            .mapNotNull { d ->
                val peer = d.peer.ifBlank { d.id }
                // A blank peer falls back to the dialog id. Ids that cannot form a room JID are
                // dropped, and distinct prevents a second join when two dialogs map to one room.
                XmppAddresses.roomJid(peer, d.id).takeIf { it.isNotBlank() }
            }
            .distinct()
        for (room in rooms) {
            // Checked before each room, so a session swap mid-loop stops further work on the old
            // socket.
            if (sessionRef.get() !== xmpp) return
            xmpp.joinMuc(room, mucNick)
            // Backfills the 30 latest messages per room, against 50 in adoptJoinedGroup.
            val missed = xmpp.mamFetchLatest(room, 30, true, mucNick)
            for (c in missed) persistIncoming(account, c)
        }
    }

    /**
     * Announces every stored or synthetic message change: new rows, edits, deletion tombstones and
     * clear notices. The buffer holds 64 entries.
     */
    private val _persistedMessages = MutableSharedFlow<ChatMessageDto>(extraBufferCapacity = 64)
    val persistedMessages: SharedFlow<ChatMessageDto> = _persistedMessages.asSharedFlow()

    /**
     * Start the persistent socket as soon as the user is logged in. Idempotent
     * and concurrency-safe: startMutex makes check-existing → connect → swap
     * atomic so concurrent callers never build two sessions.
     */
    fun startIfLoggedIn() {
        // Requires a session with a non-blank ticket and JID; any missing piece makes the call a
        // no-op.
        val s = store.session ?: return
        if (s.xmppTicket.isNullOrBlank()) return
        val jid = s.jid ?: return
        if (jid.isBlank()) return
        // Arm auto-delete independently of the socket.
        if (sweepJob?.isActive != true) startAutoDeleteSweep(jid)
        scope.launch {
            startMutex.withLock {
                val live = sessionRef.get()
                // Build a new socket only for a different account; the same
                // account keeps its socket and just reconnects.
                if (live == null || !jid.equals(live.jid, ignoreCase = true)) {
                    // Runs only when no session exists or the account differs, and before the new
                    // session is created.
                    omemo?.onAccountChanged()
                    val xmpp = XmppSession(jid, s.xmppTicket, presence = presence)
                    // getAndSet publishes the new session before the old one is disconnected, so
                    // identity checks elsewhere see the swap at once.
                    sessionRef.getAndSet(xmpp)?.disconnect()
                    // Old collectors are cancelled before new ones start, so no stream of the
                    // previous session keeps writing under the new account.
                    collectJob?.cancel()
                    channelJob?.cancel()
                    receiptJob?.cancel()
                    chatStateJob?.cancel()
                    friendJob?.cancel()
                    memberJob?.cancel()
                    roomJob?.cancel()
                    publishJob?.cancel()
                    // Each collector captures the jid and session of this build rather than
                    // reading sessionRef.
                    collectJob = scope.launch { xmpp.incoming.collect { persistIncoming(jid, it) } }
                    channelJob = scope.launch { xmpp.channelNotices.collect { persistChannelNotice(jid, it) } }
                    receiptJob = scope.launch { xmpp.receipts.collect { persistReceipt(jid, it) } }
                    chatStateJob = scope.launch { xmpp.chatStates.collect { applyChatState(it) } }
                    friendJob = scope.launch { xmpp.friendSignals.collect { pokeFriendRequests() } }
                    memberJob = scope.launch { xmpp.memberships.collect { adoptJoinedGroup(jid, it) } }
                    roomJob = scope.launch { xmpp.roomProfiles.collect { applyRoomProfile(jid, it) } }
                    publishJob = scope.launch {
                        // Every status change updates online. Each transition into Online,
                        // including reconnects, runs healUnacked inline, so the next status value
                        // is processed only after the heal finishes.
                        xmpp.status.collect {
                            _online.value = it == XmppStatus.Online
                            if (it == XmppStatus.Online) healUnacked(jid, xmpp)
                        }
                    }
                    xmpp.connect()
                } else {
                    // For the same account, reconnect only from a state other than Online,
                    // Connecting or Idle; a call while a connection is in progress does nothing.
                    val st = live.status.value
                    if (st != XmppStatus.Online && st != XmppStatus.Connecting && st != XmppStatus.Idle) {
                        live.connect()
                    }
                }
            }
        }
    }

    /**
     * Cancels every job, including the sweep, so the next startIfLoggedIn re-arms it. healedIds
     * and corrections are not cleared and carry over into the next session.
     */
    fun stop() {
        collectJob?.cancel(); collectJob = null
        channelJob?.cancel(); channelJob = null
        receiptJob?.cancel(); receiptJob = null
        chatStateJob?.cancel(); chatStateJob = null
        friendJob?.cancel(); friendJob = null
        publishJob?.cancel(); publishJob = null
        memberJob?.cancel(); memberJob = null
        roomJob?.cancel(); roomJob = null
        sweepJob?.cancel(); sweepJob = null
        openDialogId = null
        // The session is detached from sessionRef before disconnecting, so loops comparing against
        // sessionRef stop on their next check.
        sessionRef.getAndSet(null)?.disconnect()
        _online.value = false
        _composingPeers.value = emptyMap()
        presence.reset()
    }

    /** Wait (bounded) until this runtime reports online. */
    suspend fun awaitOnline(timeoutMs: Long = 12_000): Boolean {
        // The fast path needs both the online flag and a present session.
        if (_online.value && sessionRef.get() != null) return true
        // Returns immediately; the connect itself runs later in scope.
        startIfLoggedIn() // idempotent
        // Rechecked because the status collector of an existing session may already have set the
        // flag.
        if (_online.value) return true
        // Waits for the first true on online. A timeout yields null, which compares unequal to
        // true, so the default gives up after 12 seconds and returns false.
        return withTimeoutOrNull(timeoutMs) {
            online.first { it }
        } == true
    }

    /**
     * Routes one message. After the chatroom filter and dialog resolution, a non-blank retractId
     * goes to the deletion branch at the end. Anything else passes in order through the pin
     * update, call routing, decode, correction, clear notice and auto-delete notice steps, and
     * finally the preview update and save.
     */
    internal suspend fun persistIncoming(account: String, chat: IncomingChat) {
        // Without a dialog id the message is keyed by its sender.
        val resolvedKey = chat.dialogId.ifBlank { chat.fromBare }
        // Detection uses the resolved key, so a message without a dialog id from a room sender
        // also counts as chatroom traffic.
        val isRoom = ChatroomWire.isRoomJid(resolvedKey)
        // Chatroom traffic is only kept for the chatroom currently open.
        if (isRoom && activeChatroom != resolvedKey) return
        // A non-null roomLocal marks group traffic. It supplies the group-<roomLocal> fallback id,
        // skips call routing and suppresses the stored real name.
        val roomLocal = LocalStore.roomLocal(resolvedKey)
        // Lookup order: an existing dialog for this peer, then the group-prefixed id, then the raw
        // key.
        val dialogId = local.findDialogIdByPeer(account, resolvedKey)
            ?: roomLocal?.let { "group-$it" }
            ?: resolvedKey
        // Own messages get a fixed label. Others use the resolved peer name when non-blank, else
        // the stanza's name.
        val name = if (chat.mine) "你" else (peers?.resolve(chat.fromName)?.takeIf { it.isNotBlank() } ?: chat.fromName)
        val metadataNotice = chat.notice
        // A blank retractId means a regular message; otherwise the retraction branch below runs.
        if (chat.retractId.isNullOrBlank()) {
            // A normal incoming message (incl. notices).
            val noticeKind = metadataNotice?.get("kind")?.takeIf { it.isNotBlank() }
                ?: chat.noticeKind.orEmpty()
            // Chatrooms drop clear/auto-delete/pin notices.
            if (isRoom && noticeKind in setOf("history-cleared", "autodelete", "pin", "unpin")) return
            // Only live (non-archived) pin notices update the pin bar.
            if (!chat.archived && (noticeKind == "pin" || noticeKind == "unpin")) {
                // An unpin is sent with an empty originId.
                val pinnedOrigin = if (noticeKind == "pin") metadataNotice?.get("originId").orEmpty() else ""
                // tryEmit drops the update when the buffer is full, but the notice row itself is
                // still processed and stored below.
                _groupPins.tryEmit(GroupPinUpdate(
                    dialogId = dialogId,
                    originId = pinnedOrigin,
                    preview = metadataNotice?.get("preview").orEmpty(),
                ))
            }
            // 1:1 call signaling goes to CallSession; only call results are
            // stored as messages.
            if (roomLocal == null && noticeKind.startsWith("call-")) {
                // Call notices always reach CallSession first. Only kinds in CALL_RESULT_KINDS
                // continue on to be stored as messages.
                calls.onXmpp(account, chat)
                if (noticeKind !in StanzaFields.CALL_RESULT_KINDS) return
            }
            // For own messages the raw fromName is kept instead of the fixed self label.
            val dto = decode(chat, dialogId, if (chat.mine) chat.fromName else name,
                omemo = omemo, selfJid = account)
                ?: run {
                    // A null decode removes any stored row under this originId and stops
                    // processing.
                    local.markDeleted(account, chat.originId)
                    return
                }
            // An explicit replaceId wins; otherwise a correction recorded earlier through
            // noteCorrection for this stanza id is used.
            val replaceId = chat.replaceId.takeIf { it.isNotBlank() }
                ?: corrections[chat.originId].orEmpty()
            if (replaceId.isNotBlank()) {
                val newText = dto.text.trim()
                // An empty corrected text leaves the target unedited, but the correction's own
                // stored row is still removed.
                val edited = if (newText.isNotEmpty()) local.applyEdit(account, replaceId, newText) else null
                // The correction stanza's own row, if stored, is superseded.
                if (chat.originId.isNotBlank() && chat.originId != replaceId &&
                    local.markDeleted(account, chat.originId) != null) {
                    // The tombstone is emitted only when markDeleted found a stored row.
                    _persistedMessages.emit(ChatMessageDto(
                        id = chat.originId,
                        dialogId = dialogId,
                        fromId = "",
                        fromName = "",
                        text = "",
                        createdAt = chat.stamp,
                        mine = chat.mine,
                        deleted = true,
                    ))
                }
                // The correction is never saved as a message of its own. When edited is null, only
                // the tombstone, if any, is announced.
                if (edited != null) _persistedMessages.emit(edited)
                return
            }
            if (noticeKind == "history-cleared") {
                // The cutoff comes from the notice metadata, falling back to the stanza time.
                val clearedAt = metadataNotice?.get("clearedAt")?.takeIf { it.isNotBlank() }
                    ?: chat.stamp
                val policy = local.autoDeletePolicy(account, dialogId)
                // The stored cutoff is overwritten with the notice value, whereas applySelfClear
                // keeps the later of the two.
                local.setAutoDeletePolicy(account, dialogId, clearedAt, policy.hours)
                local.applyClearedFloor(account, dialogId, clearedAt, authoritative = true)
                // The notice is emitted but not stored through saveMessage.
                _persistedMessages.emit(dto.copy(
                    text = dto.text.ifBlank { "历史消息已清除" }, mediaKind = "notice",
                    noticeKind = "history-cleared"))
                return
            }
            // Unlike the clear notice, this branch does not return, so the auto-delete notice is
            // also previewed and saved below.
            if (noticeKind == "autodelete") {
                // Hours come from the metadata, with negative values clamped to 0; otherwise they
                // are parsed from the notice text.
                val hours = metadataNotice?.get("hours")?.toIntOrNull()?.coerceAtLeast(0)
                    ?: hoursFromAutoDeleteText(dto.text)
                val previous = local.autoDeletePolicy(account, dialogId)
                local.setAutoDeletePolicy(account, dialogId, previous.clearedAt, hours)
                if (hours > 0) {
                    // The floor is the later of the stored cutoff and now minus hours. For
                    // example, hours 24 gives now minus 86,400 seconds unless the stored cutoff is
                    // later.
                    val floor = maxOf(previous.clearedAt, Instant.now()
                        .minusSeconds(hours.toLong() * 3600).toString())
                    local.applyClearedFloor(account, dialogId, floor, authoritative = false)
                }
            }
            val preview = MessageWire.previewText(dto)
            // 1:1 rows store the peer's display name unless it is a uid or a JID.
            val realName = if (roomLocal == null) {
                val resolved = peers?.resolve(resolvedKey).orEmpty()
                when {
                    // Uids and JIDs are rejected, so only a readable name is stored; every other
                    // case stores an empty string.
                    resolved.isNotBlank() && !PeerNames.looksLikeUid(resolved) && !resolved.contains("@") -> resolved
                    else -> ""
                }
            } else {
                ""
            }
            // Chatroom messages always count as viewed; other messages count as viewed only in the
            // dialog set by setOpenDialog.
            val isViewing = isRoom || openDialogId == dialogId
            val dialogStream = when {
                isRoom -> "chatroom"
                roomLocal != null -> "group"
                else -> "chat"
            }
            // The preview is updated before the row is saved. The eighth argument is false here
            // and true for channel posts.
            local.applyIncomingPreview(account, dialogId, preview, chat.stamp,
                name, chat.mine, isViewing, false, chat.originId, dialogStream, realName)
            local.saveMessage(account, dto, chat.originId)
            _persistedMessages.emit(dto)
            return
        }
        // A retraction — mark the referenced message deleted.
        val rid = chat.retractId
        // markDeleted returns the dialog the row was stored in, or null when the id is unknown.
        val deletedIn = local.markDeleted(account, rid)
        // Always emit so an open chat can drop the row, falling back to the
        // resolved dialog when the stored one is unknown.
        _persistedMessages.emit(ChatMessageDto(
            id = rid,
            dialogId = deletedIn ?: dialogId,
            fromId = "",
            fromName = "",
            text = "",
            createdAt = chat.stamp,
            mine = false,
            deleted = true,
        ))
    }

    /**
     * Deleted posts update only the preview row. Posts, edits and blank kinds are built into a
     * message, then previewed, saved and emitted. Any other kind is ignored.
     */
    internal suspend fun persistChannelNotice(account: String, note: ChannelNotice) {
        if (note.kind == "deleted") {
            // A deleted post only updates the channel's preview row.
            val label = note.body?.takeIf { it.isNotBlank() } ?: "帖子已删除"
            // The preview id is "del-" plus postId, distinct from the post's own id, and the
            // fallback label is used when the notice has no body.
            local.applyIncomingPreview(
                account, note.channelId, label, note.at, note.author, false,
                openDialogId == note.channelId, true, "del-${note.postId}")
            return
        }
        if (note.kind != "post" && note.kind != "edited" && note.kind.isNotBlank()) return
        val body = note.body
        val mj = note.mediaJson.trim()
        // Media JSON is parsed only when it starts like an object; parse errors give null.
        val cm: JSONObject? = if (mj.startsWith("{")) runCatching { JSONObject(mj) }.getOrNull() else null
        // A post with neither a body nor a non-empty media object is skipped.
        if (body.isNullOrBlank() && (cm == null || cm.length() == 0)) return
        val my = store.session?.userId ?: ""
        val authorId = note.authorId
        // Without a postId the id is built from the sequence number, so seq 7 gives "ch-7".
        val postId = note.postId.ifBlank { "ch-${note.seq}" }
        // Only a non-blank authorId equal to the logged-in userId counts as mine. With no session,
        // my is empty and no post is mine.
        val mine = !authorId.isNullOrBlank() && authorId == my
        // Negative comment and view counts are clamped to 0.
        val draft = ChatMessageDto(
            id = postId, dialogId = note.channelId,
            text = body, createdAt = note.at, mine = mine,
            fromId = authorId, fromName = note.author,
            commentCount = note.commentCount.coerceAtLeast(0),
            views = note.views.coerceAtLeast(0),
        )
        // Media fields from cm are merged onto the draft row.
        val dto = MessageWire.fromChannelMedia(cm, body, draft)
        val preview = MessageWire.previewText(dto)
        val active = openDialogId == note.channelId
        local.applyIncomingPreview(
            account, note.channelId, preview, note.at, note.author, false, active,
            true, dto.id)
        // dto.id serves as both the row id and the origin id passed to storage.
        local.saveMessage(account, dto, dto.id)
        _persistedMessages.emit(dto)
    }

    /** Apply a group/channel avatar change to every local dialog of that
     *  room, then announce the touched dialog and the notice. */
    internal suspend fun applyRoomProfile(account: String, note: RoomProfileNotice) {
        // LinkedHashSet keeps first-seen order and removes duplicates between the notice's
        // dialogId and the two peer lookups.
        val dialogIds = LinkedHashSet<String>()
        if (note.dialogId.isNotBlank()) dialogIds.add(note.dialogId)
        if (note.id.isNotBlank()) {
            local.findDialogIdByPeer(account, note.id)?.let { dialogIds.add(it) }
            dialogIds.addAll(local.dialogIdsForPeer(account, note.id))
        }
        for (dialogId in dialogIds) {
            val dialog = local.getDialog(account, dialogId) ?: continue
            // Only group or channel dialogs change. A blank note kind matches both, and an
            // unchanged avatar skips the write.
            if ((dialog.kind == "group" || dialog.kind == "channel") &&
                (note.kind.isBlank() || dialog.kind == note.kind) &&
                dialog.avatar != note.avatar
            ) {
                local.setDialogAvatar(account, dialogId, note.avatar)
            }
        }
        // The touch uses dialogId, or id when that is blank. tryEmit is called directly rather
        // than through touchDialog, so a fully blank id is still emitted.
        _dialogTouches.tryEmit(note.dialogId.ifBlank { note.id })
        _roomProfiles.tryEmit(note)
    }

    // ── Auto-delete policy ─────────────────────────────────────────────
    private var sweepJob: Job? = null

    /** Run [sweepAutoDeleteOnce] every five minutes; failures are ignored. */
    private fun startAutoDeleteSweep(account: String) {
        // Cancels any previous loop, so only one sweep runs at a time.
        sweepJob?.cancel()
        sweepJob = scope.launch {
            while (true) {
                // runCatching keeps a failed sweep from ending the loop. The first run is
                // immediate and each later run follows a five-minute delay.
                runCatching { sweepAutoDeleteOnce(account) }
                delay(5 * 60_000L)
            }
        }
    }

    /**
     * Fetch the server's auto-delete policies and apply them to the local
     * dialogs; without any remote policy, reapply the locally stored ones.
     * A later `selfClearedAt` wins over `clearedAt`.
     */
    private suspend fun sweepAutoDeleteOnce(account: String) {
        // Does nothing when logged out or when the account it was armed for is no longer the
        // session's account.
        val session = store.session ?: return
        if (!account.equals(session.jid, ignoreCase = true)) return
        val token = session.token.takeIf { it.isNotBlank() } ?: return
        val api = ApiClient(store.apiBase)
        val remote = runCatching {
            api.request("GET", "/v1/history/autodeletes", token = token)
        }.getOrNull()
        // Only ok responses are parsed. A network failure or a non-ok response gives an empty
        // list, which routes to the local fallback below. Invalid JSON throws here and is caught
        // by the loop's runCatching.
        val remoteEntries = if (remote?.ok == true) {
            val p = JSONObject(remote.body)
            val arr = p.optJSONArray("policies")
            if (arr != null) buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val dialog = o.optString("peer")
                    if (dialog.isBlank()) continue
                    val server = o.optString("clearedAt")
                    val client = o.optString("selfClearedAt")
                    // Each entry is the peer, hours clamped to at least 0, and the lexically later
                    // of clearedAt and selfClearedAt; a missing field reads as empty and loses.
                    add(Triple(
                        dialog,
                        o.optInt("hours", 0).coerceAtLeast(0),
                        if (client > server) client else server))
                }
            } else emptyList()
        } else emptyList()
        val touched = LinkedHashSet<String>()
        // Remote policies replace the local pass entirely when any exist; local policies are
        // reapplied only when the server returned none.
        if (remoteEntries.isNotEmpty()) {
            for ((dialog, hours, clearedAt) in remoteEntries) {
                // Entries with neither an age limit nor a cutoff are skipped.
                if (hours <= 0 && clearedAt.isBlank()) continue
                // A peer may map to several local dialogs; otherwise fall back
                // to its single dialog id or the peer itself.
                var dialogIds = local.dialogIdsForPeer(account, dialog)
                if (dialogIds.isEmpty()) {
                    dialogIds = listOf(local.findDialogIdByPeer(account, dialog) ?: dialog)
                }
                for (dialogId in dialogIds) {
                    if (applyAgeFloor(account, dialogId, hours, clearedAt)) {
                        touched.add(dialogId)
                    }
                }
            }
        } else {
            for ((dialogId, hours, cleared) in local.autoDeleteDialogs(account)) {
                if (applyAgeFloor(account, dialogId, hours, cleared)) touched.add(dialogId)
            }
        }
        // Touches are emitted once per dialog, after all policies have run.
        for (dialogId in touched) {
            _dialogTouches.emit(dialogId)
        }
    }

    /** Store one dialog's policy and trim history older than its cutoff.
     *  Returns true only when non-notice messages were older than the cutoff. */
    private suspend fun applyAgeFloor(
        account: String,
        dialogId: String,
        hours: Int,
        clearedAt: String,
    ): Boolean {
        // With hours 0 there is no age limit, and the cutoff is clearedAt alone.
        val age = if (hours > 0) Instant.now()
            .minusSeconds(hours.toLong() * 3600).toString() else ""
        // Takes the later ISO string. For example, hours 48 with clearedAt a week back selects the
        // 48-hour cutoff.
        val cutoff = if (age > clearedAt) age else clearedAt
        // A blank cutoff (hours 0 and no clear) returns before the policy is stored.
        if (cutoff.isBlank()) return false
        local.setAutoDeletePolicy(account, dialogId, clearedAt, hours)
        // Only the newest 50 rows are inspected, and clear and auto-delete notices do not count as
        // affected.
        val affected = local.loadMessages(account, dialogId, 50).any {
            it.createdAt < cutoff && it.noticeKind != "history-cleared" &&
                it.noticeKind != "autodelete"
        }
        if (!affected) return false
        // Applies a non-authoritative floor first.
        local.applyClearedFloor(account, dialogId, cutoff, authoritative = false)
        // Nothing visible survives: apply the floor authoritatively.
        val recent = local.loadMessages(account, dialogId, 20)
        if (recent.all { it.noticeKind == "history-cleared" || it.deleted }) {
            local.applyClearedFloor(account, dialogId, cutoff, authoritative = true)
        }
        // Emitted only when trimming happened, matching the true return.
        _purgedDialogs.emit(AutoDeleteSweep(dialogId, hours, cutoff))
        return true
    }

    /**
     * Text containing the first phrase yields 0. Otherwise a number matched by the first pattern
     * is multiplied by 24, so 3 gives 72, then a number matched by the second pattern is used as
     * is, and anything else yields 0.
     */
    private fun hoursFromAutoDeleteText(text: String): Int {
        if (text.contains("关闭了")) return 0
        Regex("(\\d+)\\s*天").find(text)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return it * 24 }
        Regex("(\\d+)\\s*个?\\s*小时").find(text)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return it }
        return 0
    }

    companion object {
        fun baseOf(chat: IncomingChat, dialogId: String, fromName: String): ChatMessageDto =
            Wire.baseOf(chat, dialogId, fromName)

        /**
         * Notices keep the raw body as text. Other bodies are decoded through MessageWire with
         * OMEMO, and StanzaFields then applies notice, file and link fields. persistIncoming
         * treats a null result as a deletion.
         */
        fun decode(
            chat: IncomingChat,
            dialogId: String,
            fromName: String,
            omemo: OmemoService?,
            selfJid: String,
        ): ChatMessageDto? {
            val base = baseOf(chat, dialogId, fromName)
            val decoded = if (chat.notice != null) base.copy(text = chat.body)
                else MessageWire.decodeBody(chat.body, omemo, base)
            return StanzaFields.apply(
                decoded, chat.notice, chat.file, chat.body,
                XmppAddresses.isGroup(chat.dialogId, peer = chat.fromBare),
                selfJid, chat.dialogId, chat.fromName, chat.link)
        }

        /**
         * A static variant without OMEMO: bodies with the encrypted prefix always become the
         * placeholder.
         */
        fun displayBody(raw: String): String = companionDisplayBody(raw)

        private fun companionDisplayBody(raw: String): String {
            // The body is trimmed before the prefix check, and the trimmed form is returned.
            val s = raw.trim()
            return if (s.startsWith("qilin-omemo:")) "无法解密的消息" else s
        }
    }

    /**
     * Builds the common message row from stanza fields; text starts empty for decode to fill in.
     */
    object Wire {
        fun baseOf(chat: IncomingChat, dialogId: String, fromName: String): ChatMessageDto {
            // Room senders are addressed by their occupant JID.
            val senderId = if (XmppAddresses.isGroup(chat.fromBare)) {
                XmppAddresses.mucSenderJid(chat.fromBare, chat.fromName)
            } else {
                chat.fromBare
            }
            // mediaKind is "notice" whenever noticeKind is set, else "text". Absent reply and
            // forward fields become empty strings.
            return ChatMessageDto(
                id = chat.originId,
                dialogId = dialogId,
                fromId = senderId,
                fromName = fromName,
                text = "",
                createdAt = chat.stamp,
                mine = chat.mine,
                mediaKind = if (chat.noticeKind.isNotBlank()) "notice" else "text",
                noticeKind = chat.noticeKind,
                replyToId = chat.reply?.id.orEmpty(),
                replyToJid = chat.reply?.jid.orEmpty(),
                replyToName = chat.reply?.name.orEmpty(),
                replyToBody = chat.reply?.body.orEmpty(),
                forwardFromJid = chat.forward?.jid.orEmpty(),
                forwardFromName = chat.forward?.name.orEmpty(),
            )
        }
    }
}
