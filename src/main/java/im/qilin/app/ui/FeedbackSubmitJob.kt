/*
 * Sends one feedback message on the IO dispatcher; repo.feedback yields null on success or an
 * error message to show.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FeedbackSubmitJob(
    private val context: Context,
    private val repo: AccountRepository,
    private val body: String,
    private val busy: MutableState<Boolean>,
    private val text: MutableState<String>,
) {
    suspend operator fun invoke() {
        val err = withContext(Dispatchers.IO) { repo.feedback(body) }
        // Cleared before branching, so the form re-enables after either outcome.
        busy.value = false
        if (err == null) {
            text.value = ""
            context.showToast("感谢你的留言，我们会尽快查看")
        } else {
            context.showToast(err)
        }
    }
}
