/*
 * Suspend callable that runs the seeded dialog list through the dialogs source's enrichNames.
 */
package im.qilin.app.ui

import im.qilin.app.data.DialogDto

private class CatchUpRosterEnricher(
    private val viewModel: DialogsViewModel,
    private val seeded: List<DialogDto>,
) {
    suspend operator fun invoke(): List<im.qilin.app.data.DialogDto> = viewModel.dialogs.enrichNames(seeded)
}
