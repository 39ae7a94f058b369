package im.qilin.app.ui

import im.qilin.app.data.SessionRuntime
import im.qilin.xmpp.XmppSession
import im.qilin.xmpp.XmppStatus
import kotlinx.coroutines.delay

// Polls until the room role is gone; false if the session was replaced or went offline first.
private suspend fun awaitRoomRole(
    runtime: SessionRuntime,
    xmpp: XmppSession,
    room: String,
): Boolean {
    // First check runs after 100 ms; later checks run every 350 ms.
    delay(100)
    while (true) {
        val session = runtime.xmpp()
        // Identity check: a different session from the runtime, or any status but Online, ends the
        // wait with false.
        if (session !== xmpp || xmpp.status.value != XmppStatus.Online) return false
        if (xmpp.chatroomRole(room) == null) return true
        delay(350)
    }
}
