/*
 * Saves enriched dialogs locally without self entries, only for nonblank values and a token
 * matching the current session.
 */
package im.qilin.app.data

internal suspend fun DialogRepository.persistEnriched(token: String, jid: String, dialogs: List<DialogDto>) {
    if (token.isBlank() || jid.isBlank()) {
        return
    }
    // Results fetched under another session's token are discarded.
    if (store.session?.token != token) {
        return
    }
    val localStore = local ?: return
    localStore.saveDialogs(jid, DialogList.withoutSelf(dialogs, jid))
}
