/*
 * Passes the given JIDs and current dialogId to chat.inviteGroupFriends, returning its result.
 */
package im.qilin.app.ui

internal suspend fun ChatViewModel.inviteFriendsResult(jids: List<String>) =
    chat.inviteGroupFriends(dialogId, jids)
