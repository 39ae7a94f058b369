/*
 * Fetches the chatrooms the account owns from its repository.
 */
package im.qilin.app.ui

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ChatroomDto

internal suspend fun loadOwnedRooms(account: AccountRepository): List<ChatroomDto> =
    account.ownedChatrooms()
