/*
 * Holds the chat-list screen state as one StateFlow and keeps its rows current by merging results
 * from DialogRepository: cached rows, a network load, friend-request and system rows, friend sync,
 * name enrichment and a peek run after going online. Each source is merged through overlayRows or
 * paintSystem instead of replacing the list, so friend-request rows, pinned rows and stranger
 * flags survive partial refreshes. The optional SessionRuntime drives most updates through flows
 * collected in init. A periodic poll also runs, and falls back to direct pulls when there is no
 * runtime. Async steps that write or persist read the account token before and after their IO work
 * and drop the result if it changed.
 */
package im.qilin.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import im.qilin.app.data.DialogDto
import im.qilin.app.data.DialogList
import im.qilin.app.data.DialogRepository
import im.qilin.app.data.AuthRepository
import im.qilin.app.data.PeerNames
import im.qilin.app.data.SessionRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DialogsViewModel(
    internal val dialogs: DialogRepository,
    internal val auth: AuthRepository,
    private val runtime: SessionRuntime? = null,
    /** 名字补全来源;为 null 时不做补名 */
    private val peers: PeerNames? = null,
) : ViewModel() {

    /**
     * Internal so same-module code can push state directly; the UI reads only the read-only state
     * below.
     */
    internal val _state = MutableStateFlow(DialogsUiState())
    val state: StateFlow<DialogsUiState> = _state.asStateFlow()

    /**
     * Each holds the latest launched job so the next call can cancel it, giving latest-call-wins
     * behaviour for booth refreshes and name resolution.
     */
    private var boothJob: Job? = null
    private var resolveJob: Job? = null

    init {
        // The header is filled synchronously from the stored session; a blank or missing display
        // name falls back to the fixed label.
        val session = auth.currentSession()
        _state.update {
            it.copy(
                displayName = session?.displayName.orEmpty().ifBlank { "我" },
                email = session?.email.orEmpty(),
            )
        }
        runtime?.startIfLoggedIn()
        // Runs on every emission, including repeats; only true values trigger the poll and the
        // peek. With no runtime this and the other runtime collectors simply finish.
        viewModelScope.launch {
            runtime?.online?.collect { online ->
            if (online) { pollShared(); peekAfterOnline() }
            }
        }
        viewModelScope.launch {
            // The top bar shows the connection state from this flag.
            runtime?.online?.collect(OnlineFlagCollector(this@DialogsViewModel))
        }
        viewModelScope.launch {
            runtime?.bootstrap?.collect { catchUpRoster() }
        }
        viewModelScope.launch {
            runtime?.friendSignals?.collect { refreshFriendBooth() }
        }
        viewModelScope.launch {
            runtime?.systemSignals?.collect { refreshSystem() }
        }
        // Runs for the life of the ViewModel whether or not a runtime exists, and the first poll
        // happens only after the first full minute.
        viewModelScope.launch {
            // 每分钟轮询一次好友申请和系统行
            while (isActive) {
                delay(60_000L)
                pollShared()
            }
        }
        viewModelScope.launch {
            runtime?.dialogTouches?.collect { reloadCached() }
        }
        viewModelScope.launch {
            runtime?.persistedMessages?.collect { reloadCached() }
        }
        // Started last, so every collector above is already launched before the first load begins.
        refresh(initial = true)
    }

    fun refresh(initial: Boolean = false) {
        viewModelScope.launch {
            // reloadCached starts its own coroutine, so cached rows can appear while the network
            // load is still running; it is not awaited.
            if (initial) reloadCached()
            // Any result other than LoadResult.Ok, or a null list, ends the job and keeps the
            // current rows unchanged.
            val rows = withContext(Dispatchers.IO) { (dialogs.loadDialogsAndPersist() as? DialogRepository.LoadResult.Ok)?.dialogs } ?: return@launch
            _state.update { st -> st.copy(dialogs = overlayRows(st.dialogs, rows, keepFriendRequests = true)) }
            scheduleNameResolve()
        }
    }

    /** 列表已有内容时补拉好友申请和系统行:有 runtime 走 runtime,否则直接拉取 */
    fun pollShared() {
        // Nothing is polled until the list has rows, so an empty first screen never triggers these
        // pulls.
        if (_state.value.dialogs.isEmpty()) return
        if (runtime != null) {
            runtime.pokeFriendRequests(); runtime.pokeSystem()
        } else {
            refreshFriendBooth(); refreshSystem()
        }
    }

    /** 单拉系统行和公告行,并写回当前列表 */
    internal fun refreshSystem() {
        viewModelScope.launch {
            val rows = withContext(Dispatchers.IO) { dialogs.refreshSystem(_state.value.dialogs) } ?: return@launch
            _state.update { st -> st.copy(dialogs = paintSystem(st.dialogs, rows)) }
        }
    }

    /** 单拉好友申请行并同步好友;新一次调用会取消上一次 */
    internal fun refreshFriendBooth() {
        // The 300 ms delay together with this cancel collapses a burst of friend signals into one
        // refresh that uses the latest list.
        boothJob?.cancel()
        boothJob = viewModelScope.launch {
            delay(300)
            val booth = withContext(Dispatchers.IO) { dialogs.refreshFriendBooth(_state.value.dialogs) }
            // The booth result, when present, feeds the friend sync; if the sync returns null the
            // booth rows are used, and if both are null nothing changes.
            val base = booth ?: _state.value.dialogs
            val fresh = withContext(Dispatchers.IO) { dialogs.syncFriends(base) }
            val swapped = fresh ?: booth
            val rows = swapped ?: return@launch
            _state.update { st ->
                st.copy(dialogs = overlayRows(st.dialogs, rows, keepFriendRequests = false,
                    wroteFriends = fresh != null))
            }
            probeBlankChats(rows)
            if (fresh != null) scheduleNameResolve()
        }
    }

    /** 上线后对当前列表做一次 peek;账号在此期间变了则丢弃结果 */
    internal fun peekAfterOnline() {
        viewModelScope.launch {
            val token = dialogs.accountToken() ?: return@launch
            // Uses the list as it is at launch; an empty list means there is nothing to peek.
            val rows = _state.value.dialogs.ifEmpty { return@launch }
            val fresh = withContext(Dispatchers.IO) { dialogs.mamPeekRefresh(rows, token) }
            // If the account changed during the IO call, the peeked rows belong to another account
            // and are dropped.
            if (dialogs.accountToken() != token) return@launch
            if (fresh.isNotEmpty()) {
                _state.update { st -> st.copy(dialogs = overlayRows(st.dialogs, fresh, keepFriendRequests = true)) }
                scheduleNameResolve()
            }
        }
    }

    /** 对还没有最后一条消息的单聊探测在线状态 */
    private fun probeBlankChats(rows: List<DialogDto>) {
        // Selects non-system direct chats with no last message, using peer or, if blank, the id.
        // Only values containing "@" are kept; an empty selection skips the probe.
        val leaks = rows.asSequence()
            .filter { it.kind == "chat" && !it.system && it.last.isBlank() }
            .map { it.peer.ifBlank { it.id } }
            .filter { "@" in it }
            .toList()
            .takeIf { it.isNotEmpty() } ?: return
        runtime?.probeChatPresence(leaks)
    }

    /** 同步好友并补全名字;每一步之后都核对账号没有切换 */
    private suspend fun catchUpRoster() {
        // Runs on each bootstrap emission but only when a name source is configured and a token, a
        // JID and a non-empty list all exist.
        if (peers == null) return
        val token = dialogs.accountToken() ?: return
        val jid = dialogs.accountJid() ?: return
        var base = _state.value.dialogs
        if (base.isEmpty()) return
        val withFriends = withContext(Dispatchers.IO) { dialogs.syncFriends(base) }
        if (dialogs.accountToken() != token) return
        // Enrichment starts from the synced rows when the sync succeeded, otherwise from the rows
        // read before it.
        if (withFriends != null) base = withFriends
        if (withFriends != null) {
            _state.update { st ->
                st.copy(dialogs = overlayRows(st.dialogs, withFriends, keepFriendRequests = false,
                    wroteFriends = true))
            }
        }
        val enriched = withContext(Dispatchers.IO) { dialogs.enrichNames(base) }
        // An unchanged result (equal to its input) or an account switch ends the work, so nothing
        // is redrawn or persisted for it.
        if (dialogs.accountToken() != token || enriched == base) return
        _state.update { st -> st.copy(dialogs = overlayRows(st.dialogs, enriched, keepFriendRequests = true)) }
        // A persistence failure is swallowed; the enriched rows already shown stay in state.
        runCatching { dialogs.persistEnriched(enriched, token, jid) }
    }

    /** 列表里还有未解析的名字时补名并落盘;新一次调用会取消上一次 */
    internal fun scheduleNameResolve() {
        if (peers == null) return
        resolveJob?.cancel()
        resolveJob = viewModelScope.launch {
            val token = dialogs.accountToken() ?: return@launch
            val jid = dialogs.accountJid() ?: return@launch
            val rows = _state.value.dialogs
            // Skips the IO call entirely when every row already has a usable name, per
            // hasUnresolvedNames.
            if (rows.isEmpty() || !hasUnresolvedNames(rows)) return@launch
            val hot = withContext(Dispatchers.IO) { dialogs.enrichNames(rows) }
            if (dialogs.accountToken() != token || hot == rows) return@launch
            _state.update { st -> st.copy(dialogs = overlayRows(st.dialogs, hot, keepFriendRequests = true)) }
            runCatching { dialogs.persistEnriched(hot, token, jid) }
        }
    }

    /** 以 current 为底合并 incoming:keepFriendRequests 时保留现有好友申请行,
     *  系统行和公告行取较优的一行;除非 wroteFriends,已标记为陌生人的单聊保持陌生人标记 */
    internal fun overlayRows(
        current: List<DialogDto>,
        incoming: List<DialogDto>,
        keepFriendRequests: Boolean,
        wroteFriends: Boolean = false,
    ): List<DialogDto> {
        // With an empty current list there is nothing to preserve, so incoming is taken as-is.
        if (current.isEmpty()) return incoming
        val friendRequests = current.takeIf { keepFriendRequests }?.firstOrNull { it.id == "friend-requests" }
        val system = current.firstOrNull(::isSystemMessage)
        val announcement = current.firstOrNull(::isAnnouncement)
        return incoming.map { row ->
            var next = row
            when {
                // Example: with keepFriendRequests, an incoming row with id "friend-requests" is
                // replaced by the existing one, so a stale cache cannot overwrite the fresher
                // booth row.
                friendRequests != null && next.id == "friend-requests" -> next = friendRequests
                system != null && isSystemMessage(next) ->
                    next = DialogList.preferSystemRow(system, next)
                // Announcements are matched by id as well, while any system row matches the
                // existing system row.
                announcement != null && isAnnouncement(next) && next.id == announcement.id ->
                    next = DialogList.preferSystemRow(announcement, next)
            }
            // Incoming rows already flagged stranger, non-chat rows and system rows pass through;
            // a friend-sync write is allowed to clear flags.
            if (wroteFriends || next.kind != "chat" || next.system || next.stranger) return@map next
            val kept = current.firstOrNull { sameDirectChat(it, next) }
            // Example: current has "bob@host" marked stranger and incoming has "Bob@host/phone"
            // unmarked; sameDirectChat matches them, so the row stays a stranger.
            if (kept?.stranger == true) next.copy(stranger = true) else next
        }
    }

    /** id 相同,或两者都是普通单聊且 peer/id 的裸地址有交集 */
    private fun sameDirectChat(a: DialogDto, b: DialogDto): Boolean {
        if (a.id == b.id) return true
        if (a.kind == "chat" && b.kind == "chat" && !a.system && !b.system) {
            // Each side contributes its peer and id with any resource part after "/" removed,
            // trimmed and lowercased. Example: peer "Bob@host/res" and id "bob@host" both become
            // "bob@host".
            val left = listOf(a.peer, a.id)
                .map { it.substringBefore("/").trim().lowercase() }
                .filter { it.isNotBlank() }
            val right = listOf(b.peer, b.id)
                .map { it.substringBefore("/").trim().lowercase() }
                .filter { it.isNotBlank() }
            return left.any { it in right }
        }
        return false
    }

    private fun paintSystem(current: List<DialogDto>, rows: List<DialogDto>): List<DialogDto> {
        // Unlike overlayRows, only the first system row and the first announcement from rows are
        // used; the other rows in current are left untouched.
        if (current.isEmpty()) return rows
        val system = rows.firstOrNull(::isSystemMessage)
        val announcement = rows.firstOrNull(::isAnnouncement)
        var painted = current
        if (system != null) painted = upsertPinned(painted, system)
        return if (announcement != null) upsertPinned(painted, announcement) else painted
    }

    /** 已有同 id 行则合并替换;否则插到好友申请行之后(没有则插在最前) */
    private fun upsertPinned(rows: List<DialogDto>, fresh: DialogDto): List<DialogDto> {
        val index = rows.indexOfFirst { it.id == fresh.id }
        if (index < 0) {
            // Example: rows [friend-requests, a, b] puts the new row at index 1; without a
            // friend-request row indexOfFirst gives -1, so it goes to index 0.
            val at = (rows.indexOfFirst { it.id == "friend-requests" } + 1).coerceAtLeast(0)
            val out = rows.toMutableList()
            out.add(at.coerceAtMost(out.size), fresh)
            return out
        }
        val merged = DialogList.preferSystemRow(rows[index], fresh)
        // Returning the same list when nothing changed lets the state update see an equal list.
        if (merged == rows[index]) return rows
        val out = rows.toMutableList()
        out[index] = merged
        return out
    }

    /**
     * Matches the fixed "system" id or any system-flagged direct chat.
     */
    private fun isSystemMessage(d: DialogDto): Boolean =
        d.id == "system" || d.system && d.kind == "chat"

    private fun isAnnouncement(d: DialogDto): Boolean =
        d.system && d.kind == "channel"

    /** 单聊标题为空或像地址,或群/频道最后发言人像地址,即视为未解析 */
    private fun hasUnresolvedNames(rows: List<DialogDto>): Boolean = rows.any { d ->
        if (d.kind == "chat" && !d.system) {
            // For group, channel and chatroom rows only a non-blank last sender other than the
            // fixed self label is checked; every other row counts as resolved.
            DialogList.looksLikeAddress(d.title) || d.title.isBlank()
        } else if ((d.kind == "group" || d.kind == "channel" || d.kind == "chatroom") &&
            d.lastFrom.isNotBlank() && d.lastFrom != "你"
        ) {
            DialogList.looksLikeAddress(d.lastFrom)
        } else {
            false
        }
    }

    fun patchAvatar(dialogId: String, avatar: String) {
        // Blank ids or avatars are ignored; rows with other ids are left as they are.
        if (dialogId.isBlank() || avatar.isBlank()) return
        _state.update { st ->
            st.copy(dialogs = st.dialogs.map { if (it.id == dialogId) it.copy(avatar = avatar) else it })
        }
    }

    fun drop(dialogId: String) {
        if (dialogId.isBlank()) return
        _state.update { st -> st.copy(dialogs = st.dialogs.filter { it.id != dialogId }) }
    }

    fun syncContacts() {
        viewModelScope.launch {
            val cached = withContext(Dispatchers.IO) { dialogs.loadCached() }
            // Cached rows are shown only if the list is still empty, so they never replace rows
            // already on screen.
            if (_state.value.dialogs.isEmpty() && cached.isNotEmpty()) {
                _state.update { it.copy(dialogs = cached) }
            }
            val rows = _state.value.dialogs.ifEmpty { cached }
            val fresh = withContext(Dispatchers.IO) { dialogs.syncFriends(rows) } ?: return@launch
            _state.update { st ->
                val base = st.dialogs.ifEmpty { fresh }
                st.copy(dialogs = overlayRows(base, fresh, keepFriendRequests = false, wroteFriends = true))
            }
        }
    }

    /** 先在列表上更新对应单聊的陌生人标记,再在后台记录好友状态 */
    fun noteFriend(jid: String, friend: Boolean) {
        // Matching drops the resource and lowercases, so "Bob@host/pc" updates the row for
        // "bob@host"; system and non-chat rows are skipped.
        val key = jid.substringBefore("/").trim().lowercase()
        if (key.isBlank()) return
        _state.update { st ->
            st.copy(dialogs = st.dialogs.map { row ->
                if (row.kind != "chat" || row.system) return@map row
                val peer = row.peer.ifBlank { row.id }.substringBefore("/").lowercase()
                val id = row.id.substringBefore("/").lowercase()
                if (peer == key || id == key) row.copy(stranger = !friend) else row
            })
        }
        // The UI is updated first and the repository write runs afterwards in the background; its
        // result is not checked.
        viewModelScope.launch { withContext(Dispatchers.IO) { dialogs.noteFriend(jid, friend) } }
    }

    /** 从缓存重读列表,只覆盖已有的行 */
    fun reloadCached() {
        viewModelScope.launch {
            val cached = withContext(Dispatchers.IO) { dialogs.loadCached() }
            if (cached.isNotEmpty()) {
                // keepFriendRequests is true so cached rows cannot replace the live friend-request
                // row.
                _state.update { st -> st.copy(dialogs = overlayRows(st.dialogs, cached, true)) }
                scheduleNameResolve()
            }
        }
    }

    fun logout() {
        // The player is stopped synchronously, then the runtime is stopped before the repository
        // logout; loggedOut is set only after both finish.
        MediaPlayerHolder.stop()
        viewModelScope.launch {
            runtime?.stop()
            withContext(Dispatchers.IO) { auth.logout() }
            _state.update { it.copy(loggedOut = true) }
        }
    }

    fun consumeMessage() {
        // Clears the one-shot message so it is not shown again.
        _state.update { it.copy(message = null) }
    }

    class Factory(
        private val dialogs: DialogRepository,
        private val auth: AuthRepository,
        private val runtime: SessionRuntime? = null,
        private val peers: PeerNames? = null,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Always builds a DialogsViewModel, whatever class is requested, and casts it to T.
            return DialogsViewModel(dialogs, auth, runtime, peers) as T
        }
    }
}
