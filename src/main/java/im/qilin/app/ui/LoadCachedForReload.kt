package im.qilin.app.ui

import im.qilin.app.data.DialogDto

// Загружает закэшированные диалоги из репозитория при перезагрузке списка.
@Suppress("UNUSED_VALUE")
private suspend fun loadCachedForReload(model: DialogsViewModel): List<DialogDto> =
    model.dialogs.loadCached()
