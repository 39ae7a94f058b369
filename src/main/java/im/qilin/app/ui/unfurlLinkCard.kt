/*
 * Any exception from chat.unfurl becomes null, just like having no card.
 */
package im.qilin.app.ui

import im.qilin.app.data.MessageWire

internal suspend fun ChatViewModel.unfurlLinkCard(url: String): MessageWire.LinkCard? = runCatching { chat.unfurl(url) }.getOrNull()
