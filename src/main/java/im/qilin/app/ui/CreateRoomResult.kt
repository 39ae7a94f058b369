/*
 * Creates a chatroom, channel or group from form state and returns the repository's CreateResult.
 * Groups take more steps: they need a live XMPP session and a new MUC room before registration,
 * and a public group then invites the guard.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.CreateResult
import im.qilin.xmpp.XmppSession

private suspend fun createRoomResult(
    chatroom: Boolean,
    repo: AccountRepository,
    h: String,
    group: Boolean,
    xmpp: () -> XmppSession?,
    nick: String,
    title: MutableState<String>,
    subject: MutableState<String>,
    desc: MutableState<String>,
    isPublic: MutableState<Boolean>,
): CreateResult {
    // chatroom is checked first, so it wins even when group is also true; h becomes the public id.
    if (chatroom) {
        return repo.createChatroom(
            title = title.value,
            publicId = h,
            topic = subject.value,
            about = desc.value,
        )
    }
    // A request that is neither a chatroom nor a group becomes a channel, with h used as the
    // username.
    if (!group) {
            return repo.createChannel(
                title = title.value,
                username = h,
                about = desc.value,
                isPublic = isPublic.value,
            )
        }
        // 群聊：先建 MUC 房间，再登记群组
        val session  = xmpp() ?: return CreateResult.Failure("群聊没有创建")
        val jidLocal = repo.newRoomJid()
        // The MUC room must exist before registerGroup receives its JID; a failed Result returns
        // Failure before anything is registered.
        val mucReply = session.createInstantRoom(jidLocal, nick = nick)
        if (mucReply.isFailure) {
            return CreateResult.Failure("群聊没有创建")
        }
        val res = repo.registerGroup(
            roomJid = jidLocal,
            title = title.value,
            isPublic = isPublic.value,
            publicId = h,
            about = desc.value,
        )
        // The guard is invited only after registration returns Ok and only for public groups; the
        // invite does not change res.
        if (res is CreateResult.Ok && isPublic.value) {
            // 公开群：邀请 guard 加入新建的房间
            session.inviteGuard(jidLocal, repo.guardJid())
        }
        return res
}
