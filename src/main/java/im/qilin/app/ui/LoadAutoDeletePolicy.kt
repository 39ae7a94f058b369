/*
 * Forwards to repository.syncAutoDeletePolicy with the dialog id and peer, returning its policy
 * unchanged.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

internal suspend fun loadAutoDeletePolicy(
    repository: ChatRepository,
    dialogId: String,
    peer: String,
): ChatRepository.AutoDeletePolicy =
    repository.syncAutoDeletePolicy(dialogId, peer)
