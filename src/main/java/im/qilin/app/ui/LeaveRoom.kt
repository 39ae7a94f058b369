/*
 * Leaves a chatroom through the given XMPP session as a suspend call.
 */
package im.qilin.app.ui

import im.qilin.xmpp.XmppSession

internal suspend fun leaveRoom(session: XmppSession, room: String) {
    session.leaveChatroom(room)
}
