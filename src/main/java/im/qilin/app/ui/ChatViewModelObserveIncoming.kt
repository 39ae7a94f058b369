/*
 * Collects the shared message stream for as long as its coroutine runs, keeping only items for
 * this view model's dialog, and folds each one into the `_state` flow. A "history-cleared" notice
 * swaps the list for the cached history, loaded on the IO dispatcher. An "autodelete" notice sets
 * the retention hours and prunes the list. Any other item is placed as a live message, and group
 * mute notices also update `muteUntil` and the composer lock. Only that last path goes on to
 * repair room link cards and possibly raise a notification.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun ChatViewModel.observeIncomingMessages(flow: SharedFlow<im.qilin.app.data.ChatMessageDto>) {
        flow.filter { dto -> dto.dialogId == dialogId }.collect { dto ->
            if (dto.noticeKind == "history-cleared") {
                // If nothing is cached, the notice itself becomes the only message, so the list is
                // never left empty.
                val cached = withContext(Dispatchers.IO) { chat.loadCached(dialogId) }
                _state.update { snapshot ->
                    snapshot.copy(messages = if (cached.isEmpty()) listOf(dto) else cached)
                }
                return@collect
            }
            // For example, "3 天" gives 72 hours and "12 小时" gives 12. Text with neither, and
            // without "关闭了", keeps the current `autoDeleteHours`.
            if (dto.noticeKind == "autodelete") {
                // Retention period from the notice text: days first, then hours; "关闭了" means it was switched off
                val hours = Regex("(\\d+)\\s*天").find(dto.text)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.toIntOrNull()
                    ?.times(24)
                    ?: Regex("(\\d+)\\s*个?\\s*小时").find(dto.text)
                        ?.groupValues
                        ?.getOrNull(1)
                        ?.toIntOrNull()
                    ?: if (dto.text.contains("关闭了")) 0 else _state.value.autoDeleteHours
                _state.update { snapshot ->
                    val merged = if (snapshot.messages.any { it.id == dto.id }) {
                        snapshot.messages.map { if (it.id == dto.id) dto else it }
                    } else {
                        snapshot.messages + dto
                    }
                    snapshot.copy(
                        autoDeleteHours = hours,
                        messages = merged.dropExpired(hours)
                    )
                }
                return@collect
            }
            _state.update { snapshot ->
                val merged = snapshot.messages.placeLiveMessage(dto)
                val isAdminNotice = dto.noticeKind == "group-mute" || dto.noticeKind == "group-unmute"
                val muteUntil = when {
                    dto.noticeKind == "group-mute" -> "forever"
                    dto.noticeKind == "group-unmute" -> ""
                    else -> snapshot.muteUntil
                }
                // The lock changes only for a joined, non-admin member of a group, and only on a
                // mute or unmute notice.
                val disableGroupLock = isAdminNotice && snapshot.kind == "group" && snapshot.joined && !snapshot.isAdmin
                // A deleted message is also dropped from the selection, the reply target and the
                // edit target, so none of them points at it.
                val withMessages = if (dto.deleted) {
                    snapshot.copy(
                        messages = merged,
                        selectedIds = snapshot.selectedIds - dto.id,
                        replyTo = snapshot.replyTo?.takeIf { it.id != dto.id },
                        editing = snapshot.editing?.takeIf { it.id != dto.id }
                    )
                } else {
                    snapshot.copy(messages = merged)
                }
                // Unmute keeps the composer locked only when it is already locked for some reason
                // other than the "全员禁言" hint.
                val nextComposerLocked = if (disableGroupLock) {
                    dto.noticeKind == "group-mute" ||
                        (dto.noticeKind == "group-unmute" && !withMessages.composerLockHint.startsWith("全员禁言") &&
                            withMessages.composerLocked)
                } else {
                    withMessages.composerLocked
                }
                val nextComposerLockHint = if (disableGroupLock) {
                    when {
                        dto.noticeKind == "group-mute" -> "全员禁言"
                        // Unmute clears only the hint that mute set, leaving any other hint in
                        // place.
                        withMessages.composerLockHint.startsWith("全员禁言") -> ""
                        else -> withMessages.composerLockHint
                    }
                } else {
                    withMessages.composerLockHint
                }
                withMessages.copy(
                    composerLocked = nextComposerLocked,
                    composerLockHint = nextComposerLockHint,
                    muteUntil = muteUntil
                )
            }
            repairRoomLinkCards()
            // Notifies only for other users' messages that are neither deleted nor edited.
            if (!dto.mine && !dto.deleted && !dto.edited) {
                withContext(Dispatchers.IO) {
                    notifyIncoming(this@observeIncomingMessages, dto)
                }
            }
        }
}
