/*
 * Copies the avatar from each room profile notice into the UI state when the model judges the
 * notice to be for its room.
 */
package im.qilin.app.ui

import im.qilin.xmpp.RoomProfileNotice

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RoomAvatarCollector(
    private val model: ChatViewModel,
) : FlowCollector<RoomProfileNotice> {
    override suspend fun emit(value: RoomProfileNotice) {
        // Notices for any other room are dropped.
        if (!model.sameRoom(value)) return
        model._state.update { current -> current.copy(avatar = value.avatar) }
    }
}
