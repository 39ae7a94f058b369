/*
 * Suspend callable that passes the current dialog list and token to mamPeekRefresh and returns the
 * resulting list.
 */
package im.qilin.app.ui

import im.qilin.app.data.DialogDto

private class PeekedMamTask(
    private val viewModel: DialogsViewModel,
    private val current: List<DialogDto>,
    private val token: String,
) {
    suspend operator fun invoke(): List<im.qilin.app.data.DialogDto> = viewModel.dialogs.mamPeekRefresh(current, token)
}
