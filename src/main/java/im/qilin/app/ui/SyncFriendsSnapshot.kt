package im.qilin.app.ui

import im.qilin.app.data.DialogDto

// Синхронизирует друзей поверх базового списка диалогов.
@Suppress("UNUSED_VALUE")
private suspend fun syncFriendsSnapshot(
    model: DialogsViewModel,
    base: List<DialogDto>,
): List<DialogDto>? = model.dialogs.syncFriends(base)
