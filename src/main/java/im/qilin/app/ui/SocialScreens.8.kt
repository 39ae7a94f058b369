package im.qilin.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.DialogDto
import im.qilin.app.data.DirectoryHit
import im.qilin.app.data.FriendRequestDto
import im.qilin.app.data.FriendRequestsRepository
import im.qilin.app.data.XmppSession
import kotlinx.coroutines.flow.SharedFlow

// State setters used by the social screens, and the restart helpers that re-invoke a screen
// with the same arguments when its recompose scope is restarted.

private fun setContactsFirstIndex(state: MutableIntState, value: Int) {
    // Writing intValue records the change in the current snapshot, so composables that read this
    // state are scheduled to recompose.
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
    state.value = hits
}

private fun setAddFriendSecondText(state: MutableState<String>, value: String) {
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

private fun setFriendRequestsFirstList(
    state: MutableState<List<FriendRequestDto>>,
    requests: List<FriendRequestDto>,
) {
    state.value = requests
}

private fun setFriendRequestsSecondList(
    state: MutableState<List<FriendRequestDto>>,
    requests: List<FriendRequestDto>,
) {
    state.value = requests
}

private fun setFriendRequestsFirstText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFriendRequestsSecondText(state: MutableState<String>, value: String) {
    state.value = value
}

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
    // Re-enters the screen with the arguments it was first called with. Bit 0 of the changed flags
    // forces the body to run even though no argument differs, and updateChangedFlags adapts the
    // remaining bits for the new call. The default mask is forwarded unchanged, so parameters left
    // at their defaults resolve the same way again.
    AddFriendScreen(repository, sessionProvider, query, onBack, onResult, onAdded, composer,
        updateChangedFlags(changed or 1), mask)
    return Unit
}

private fun restartContactsScreen(
    contacts: List<*>,
    query: String,
    presence: Map<*, *>,
    onAddFriend: () -> Unit,
    onOpenChat: (String) -> Unit,
    onRequests: () -> Unit,
    onCreateRoom: () -> Unit,
    onSettings: () -> Unit,
    onBack: () -> Unit,
    changed: Int,
    mask: Int,
    composer: Composer,
    force: Int,
): Unit {
    // Same restart pattern. The mask is forwarded as received, so defaulted parameters keep their
    // defaults.
    ContactsScreen(contacts, query, presence, onAddFriend, onOpenChat, onRequests, onCreateRoom, onSettings, onBack,
        composer, updateChangedFlags(changed or 1), mask)
    return Unit
}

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
    // This screen is called without a default mask, so only the changed flags are rebuilt.
    CreateRoomScreen(title, repository, sessionProvider, roomName, onBack, onCreated, composer,
        updateChangedFlags(changed or 1))
    return Unit
}

private fun restartFriendRequestsScreen(
    repository: FriendRequestsRepository,
    sessionProvider: () -> XmppSession,
    query: String,
    onBack: () -> Unit,
    onOpen: (FriendRequestDto) -> Unit,
    events: SharedFlow<*>,
    onRefresh: () -> Unit,
    changed: Int,
    mask: Int,
    composer: Composer,
    force: Int,
): Unit {
    // The events flow is passed back as the same instance, not re-collected here.
    FriendRequestsScreen(repository, sessionProvider, query, onBack, onOpen, events, onRefresh, composer,
        updateChangedFlags(changed or 1), mask)
    return Unit
}

private fun restartRequestRow(
    dto: FriendRequestDto,
    name: String,
    outgoing: Boolean,
    subtitle: String,
    onAction: () -> Unit,
    trailing: (Composer, Int) -> Unit,
    changed: Int,
    mask: Int,
    composer: Composer,
    force: Int,
): Unit {
    // The trailing slot lambda is replayed as given, and bit 0 forces the row to recompose.
    RequestRow(dto, name, outgoing, subtitle, onAction, trailing, composer, updateChangedFlags(changed or 1), mask)
    return Unit
}

private fun restartRequestsCard(
    content: (Composer, Int) -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
): Unit {
    // Only the content lambda is replayed, and it is forced through bit 0 like the screens.
    RequestsCard(content, composer, updateChangedFlags(changed or 1))
    return Unit
}

private fun restartRequestsEmpty(
    message: String,
    changed: Int,
    composer: Composer,
    force: Int,
): Unit {
    RequestsEmpty(message, composer, updateChangedFlags(changed or 1))
    return Unit
}
