/*
 * Attempts to join a room and reduces the join Result to a boolean.
 */
package im.qilin.app.ui

import im.qilin.xmpp.XmppSession

private suspend fun joinRoomSucceeded(session: XmppSession, room: String): Boolean =
    session.joinMuc(room, "").isSuccess
