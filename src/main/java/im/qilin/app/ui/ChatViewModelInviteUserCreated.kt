package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

/** Create a private invite for [person] to this dialog. */
internal suspend fun ChatViewModel.inviteUserCreated(
    kind: String,
    person: ChatRepository.InvitePerson,
    origin: String,
): Result<ChatRepository.PrivateInvite> =
    chat.createPrivateInvite(kind, dialogId, person.jid, origin)
