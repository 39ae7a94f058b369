package im.qilin.app.ui

import im.qilin.app.data.MessageWire

// Fetches the link preview card for a URL found in outgoing text.
internal suspend fun sendLinkUnfurl(model: ChatViewModel, url: String): MessageWire.LinkCard = model.chat.unfurl(url)
