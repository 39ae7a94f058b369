/*
 * Resolves a short link to a dialog through the chat repository; the result is nullable.
 */
package im.qilin.app.ui

import im.qilin.app.AppContainer
import im.qilin.app.data.DialogDto

internal suspend fun resolveDialogLink(container: AppContainer, link: String): DialogDto? =
    container.chatRepository().resolveShortLink(link)
