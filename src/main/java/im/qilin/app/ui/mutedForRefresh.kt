/*
 * Reports chat.isMuted for this view model's dialogId, suspending until it answers.
 */
package im.qilin.app.ui

internal suspend fun ChatViewModel.mutedForRefresh(): Boolean {
    return chat.isMuted( dialogId)
}
