package im.qilin.app.ui

import im.qilin.app.data.DialogDto

// Загружает закэшированные диалоги как базу для синхронизации контактов.
@Suppress("UNUSED_VALUE")
private suspend fun loadCachedForSync(model: DialogsViewModel): List<DialogDto> =
    model.dialogs.loadCached()
