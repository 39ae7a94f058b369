/*
 * Suspend callable recording the given jid's friend flag through the view model's dialogs.
 */
package im.qilin.app.ui

private class NoteFriendTask(
    private val viewModel: DialogsViewModel,
    private val jid: String,
    private val friend: Boolean,
) {
    suspend operator fun invoke() {
        viewModel.dialogs.noteFriend(jid, friend)
    }
}
