/*
 * Runs a contact sync by delegating to the dialogs view model's syncContacts.
 */
package im.qilin.app.ui

internal suspend fun runContactSync(dialogsVm: DialogsViewModel) {
    dialogsVm.syncContacts()
}
