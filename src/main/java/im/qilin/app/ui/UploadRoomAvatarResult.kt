/*
 * Uploads avatar JPEG bytes via the repository; the Result's string becomes the avatar URI.
 */
package im.qilin.app.ui

import im.qilin.app.data.ChatRepository

internal suspend fun uploadRoomAvatarResult(
    chat: ChatRepository,
    kind: String,
    dialogId: String,
    jpeg: ByteArray,
): Result<String> = chat.uploadRoomAvatar(kind, dialogId, jpeg)
