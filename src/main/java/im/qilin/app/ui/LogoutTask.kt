/*
 * Suspend callable that delegates to the view model's auth logout.
 */
package im.qilin.app.ui

private class LogoutTask(
    private val viewModel: DialogsViewModel,
) {
    suspend operator fun invoke() {
        viewModel.auth.logout()
    }
}
