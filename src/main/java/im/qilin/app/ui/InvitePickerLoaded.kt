package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

/** The invite picker's opening snapshot: the friend list and the current member JIDs. */
internal fun loadInvitePickerState(
    loadFriends: () -> List<ChatRepository.InvitePerson>,
    memberJids: () -> Set<String>,
): Pair<List<ChatRepository.InvitePerson>, Set<String>> = loadFriends() to memberJids()
