/*
 * Removes a chatroom's record from the chat repository.
 */
package im.qilin.app.ui

import im.qilin.app.AppContainer

internal suspend fun forgetRoom(container: AppContainer, room: String) {
    container.chatRepository().forgetChatroom(room)
}
