/*
 * Builds forward targets for the account from stored dialog metadata, after removing self chats
 * from local storage first.
 */
package im.qilin.app.data

import im.qilin.app.data.local.LocalStore

internal suspend fun DialogRepository.forwardCandidates(localStore: LocalStore, jid: String): List<DialogDto> {
    localStore.dropSelfChats(jid)
    val all = localStore.loadDialogMetas(jid)

    // Drop fixed and system dialogs, except the saved one
    val dialogs = all.filter { !(DialogList.isFixedOrSystem(it) && it.kind != "saved") }
    // Merges the kept dialogs with what emptySystemFrom derives from the full list, then strips
    // self entries.
    return DialogList.withoutSelf(DialogList.merge(dialogs, emptySystemFrom(all)), jid)
}
