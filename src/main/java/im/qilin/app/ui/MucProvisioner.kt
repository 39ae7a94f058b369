/*
 * Creates a group or a channel and returns the repository's CreateResult. Channels never touch the
 * XMPP session. A group must first have its MUC room created on the session, and only then is it
 * registered with the repository. Only a successful public registration leads to the guard invite.
 * Each call stands alone, and no state is kept between calls.
 */
package im.qilin.app.ui

import im.qilin.app.data.AccountRepository
import im.qilin.app.data.CreateResult
import im.qilin.xmpp.XmppSession

/**
 * Creates groups and channels for the create-room screen. A group is first made as an instant
 * MUC room on the session and then registered with the platform; a public group also gets the
 * guard account invited. A channel is registered with the platform only.
 */
internal object MucProvisioner {
    suspend fun createRoom(
        xmpp: XmppSession,
        repo: AccountRepository,
        myFullJid: String,
        name: String,
        kind: String,
        customHandle: String,
        aboutText: String,
        group: Boolean,
    ): CreateResult {
        val isPublic = kind == "public"
        // Only the kind "public" makes a public room or channel; any other kind string means
        // private.
        if (!group) return repo.createChannel(name, customHandle, aboutText, isPublic)
        // 群聊：先建 MUC 房间，再登记群组
        val roomJid = repo.newRoomJid()
        // The room nickname is the local part of this account's JID, meaning the text before '@'.
        val created = xmpp.createInstantRoom(roomJid, myFullJid.substringBefore("@"))
        // No group is recorded for a room that was never created.
        if (created.isFailure) return CreateResult.Failure("群聊没有创建")
        val res = repo.registerGroup(roomJid, name, isPublic, customHandle, aboutText)
        // The guard is invited only after a successful public registration. The invite's outcome
        // does not change the returned result.
        if (res is CreateResult.Ok && isPublic) {
            // 公开群：邀请 guard 加入新建的房间
            xmpp.inviteGuard(roomJid, repo.guardJid())
        }
        return res
    }
}
