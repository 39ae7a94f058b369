/*
 * Wraps the paid-file send as a one-argument function object. The constructor captures the chat's
 * context, scope, repository, chat id, existing specs and the two page states. Each invoke
 * forwards all of them, together with the given file, to sendPaidFile and returns its result
 * unchanged.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.ChatRepository
import im.qilin.app.data.PaidFile
import kotlinx.coroutines.CoroutineScope

/**
 * existingSpecs, paidFiles and paidLoading have loose types and are passed through untouched, so
 * one instance can serve as the callback for every file picked in the chat.
 */
class SendPaidFileAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val chatRepo: ChatRepository,
    private val sendChatId: String,
    private val existingSpecs: Set<*>,
    private val paidFiles: MutableState<Any?>,
    private val paidLoading: MutableState<Any?>,
) : (Any?) -> Any? {
    /**
     * Takes one argument typed Any? so it can serve as a one-argument function value. The cast
     * below throws on null or on anything that is not a PaidFile.
     */
    override fun invoke(
        file: Any?,
    ): Any? {
        // Only file changes between calls; every other argument is the captured instance, given by
        // name.
        return sendPaidFile(
            context = context,
            scope = scope,
            chatRepo = chatRepo,
            sendChatId = sendChatId,
            existingSpecs = existingSpecs,
            paidFiles = paidFiles,
            paidLoading = paidLoading,
            file = file as PaidFile,
        )
    }
}
