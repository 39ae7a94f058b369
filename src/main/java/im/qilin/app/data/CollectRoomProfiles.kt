/*
 * Suspends while forwarding each room profile notice from the XMPP session to a
 * RoomProfileCollector.
 */
package im.qilin.app.data

import im.qilin.xmpp.XmppSession

internal suspend fun collectRoomProfiles(runtime: SessionRuntime, xmpp: XmppSession, session: AccountSession) {
    xmpp.roomProfiles.collect(RoomProfileCollector(runtime, session))
}
