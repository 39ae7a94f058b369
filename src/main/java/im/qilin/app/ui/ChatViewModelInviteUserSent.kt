package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

/** Send the invite card as a chat message to the invite's JID. */
internal suspend fun ChatViewModel.inviteUserSent(
    invite: ChatRepository.PrivateInvite,
    text: String,
): ChatRepository.SendResult =
    chat.sendTextPreferXmpp(
        dialogId = invite.jid,
        peerJid = invite.jid,
        text = text,
        kind = "chat",
        link = invite.card,
    )
