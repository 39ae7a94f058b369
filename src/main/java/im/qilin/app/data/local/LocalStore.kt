package im.qilin.app.data.local

import im.qilin.app.data.ChatMessageDto
import im.qilin.app.data.DialogDto
import im.qilin.app.data.MessageWire

/** Гидратация диалогов в DialogDto для UI. Для chatroom непрочитанные не показываем. */
private fun DialogMetaEntity.toDto(): DialogDto =
    DialogDto(
        id = dialogId,
        title = title,
        kind = kind,
        peer = peer,
        lastMessage = last,
        lastAt = lastAt,
        lastFrom = lastFrom,
        unread = if (kind == "chatroom") 0 else unread,
        system = system,
        locked = locked,
        muted = muted,
        isPublic = isPublic,
        avatar = avatar,
        planKey = planKey,
        stranger = stranger,
    )

/**
 * Гидратация MessageEntity в ChatMessageDto. Пустой mediaKind заменяется на
 * "notice" или "text".
 */
private fun MessageEntity.toDto(): ChatMessageDto =
    MessageWire.applyLinkMeta(
        ChatMessageDto(
            id = originId,
            dialogId = dialogId,
            fromId = fromId,
            fromName = fromName,
            text = text,
            createdAt = createdAt,
            mine = mine,
            mediaKind = mediaKind.ifBlank { if (noticeKind.isNotBlank()) "notice" else "text" },
            fileId = fileId,
            fileName = fileName,
            mime = mime,
            thumbObjectId = thumbObjectId,
            size = size,
            durationMs = durationMs,
            width = width,
            height = height,
            waveform = waveform,
            caption = caption,
            title = title,
            artist = artist,
            groupId = groupId,
            groupIndex = groupIndex,
            groupCount = groupCount,
            noticeKind = noticeKind,
            linkKind = linkKind,
            linkUrl = linkUrl,
            receipt = receipt,
            edited = edited,
            deleted = deleted,
            sendFailed = sendFailed,
            replyToId = replyToId,
            replyToJid = replyToJid,
            replyToName = replyToName,
            replyToBody = replyToBody,
            forwardFromJid = forwardFromJid,
            forwardFromName = forwardFromName,
            commentCount = commentCount,
            views = views,
        ),
        linkMeta,
    )

/** Сообщение в строку для upsert; пустой originId заменяется id сообщения. */
internal fun ChatMessageDto.toEntity(accountJid: String, originId: String): MessageEntity =
    MessageEntity(
        accountJid = accountJid,
        dialogId = dialogId,
        originId = originId.ifBlank { id },
        fromId = fromId,
        fromName = fromName,
        text = text,
        createdAt = createdAt,
        mine = mine,
        receipt = receipt.ifBlank { if (mine) "sent" else "" },
        noticeKind = noticeKind,
        mediaKind = mediaKind,
        fileId = fileId,
        fileName = fileName,
        mime = mime,
        thumbObjectId = thumbObjectId,
        size = size,
        durationMs = durationMs,
        width = width,
        height = height,
        waveform = waveform,
        caption = caption,
        title = title,
        artist = artist,
        groupId = groupId,
        groupIndex = groupIndex,
        groupCount = groupCount,
        linkKind = linkKind,
        linkUrl = linkUrl,
        linkMeta = MessageWire.linkMetaJson(this),
        edited = edited,
        deleted = deleted,
        sendFailed = sendFailed,
        replyToId = replyToId,
        replyToJid = replyToJid,
        replyToName = replyToName,
        replyToBody = replyToBody,
        forwardFromJid = forwardFromJid,
        forwardFromName = forwardFromName,
        commentCount = commentCount,
        views = views,
    )
