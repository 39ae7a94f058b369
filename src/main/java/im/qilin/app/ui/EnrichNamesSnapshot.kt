package im.qilin.app.ui

import im.qilin.app.data.DialogDto

// Дополняет текущие диалоги разрешёнными именами.
@Suppress("UNUSED_VALUE")
private suspend fun enrichNamesSnapshot(model: DialogsViewModel, current: List<DialogDto>): List<DialogDto> =
    model.dialogs.enrichNames(current)
