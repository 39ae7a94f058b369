package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

/** Send the invite card as a chat message to the invite's JID. */
internal suspend fun ChatViewModel.inviteUserSent(
    invite: ChatRepository.PrivateInvite,
    text: String,
): ChatRepository.SendResult =
    chat.sendTextPreferXmpp(
        peerJid = invite.jid,
        displayPeerJid = invite.jid,
        text = text,
        type = "chat",
        inviteCard = invite.card,
    )
