/*
 * Suspends while collecting room profile notices, applying each one through a RoomAvatarCollector
 * bound to the model.
 */
package im.qilin.app.ui

import im.qilin.xmpp.RoomProfileNotice

import kotlinx.coroutines.flow.SharedFlow

internal suspend fun observeRoomAvatars(
    flow: SharedFlow<RoomProfileNotice>,
    model: ChatViewModel,
) {
    flow.collect(RoomAvatarCollector(model))
}
