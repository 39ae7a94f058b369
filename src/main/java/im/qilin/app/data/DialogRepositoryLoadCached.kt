/*
 * Loads the account's cached dialog list after tidying local storage, filtering and merging it the
 * same way as forwardCandidates.
 */
package im.qilin.app.data

import im.qilin.app.data.local.LocalStore

import kotlin.collections.emptyList

internal suspend fun DialogRepository.loadCached(localStore: LocalStore, jid: String): List<DialogDto> {
    // Cleanup runs before reading, so the load sees self chats removed, duplicate direct chats
    // collapsed and previews hydrated.
    localStore.dropSelfChats(jid)
    localStore.collapseDuplicateDirectChats(jid)
    localStore.hydratePreviews(jid)

    val stored = localStore.loadDialogMetas(jid)
    // An empty store returns early without merging.
    if (stored.isEmpty()) {
        return emptyList()
    }
    // Drop fixed and system dialogs, except the saved one
    val dialogs = stored.filter { !(DialogList.isFixedOrSystem(it) && it.kind != "saved") }
    return DialogList.withoutSelf(DialogList.merge(dialogs, emptySystemFrom(stored)), jid)
}
