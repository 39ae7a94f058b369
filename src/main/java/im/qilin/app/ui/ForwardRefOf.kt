package im.qilin.app.ui

import im.qilin.app.data.ChatMessageDto
import im.qilin.xmpp.ForwardRef

/**
 * The origin a forwarded copy names: a message that was itself forwarded keeps its first origin,
 * any other names its own sender.
 */
internal fun forwardRefOf(src: ChatMessageDto): ForwardRef =
    if (src.forwardFromJid.isNotBlank() || src.forwardFromName.isNotBlank()) {
        ForwardRef(src.forwardFromJid, src.forwardFromName)
    } else {
        ForwardRef(src.fromId, src.fromName)
    }
