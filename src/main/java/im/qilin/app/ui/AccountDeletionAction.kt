/*
 * Packs the deletion call and its six inputs into one no-argument function value, for a single
 * callback slot. The two states are typed MutableState<Any?> and pass through uninspected, and the
 * openUrl lambda is handed on without being called here.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Captures the deletion states, context, URL opener and repository once. Each call forwards them
 * unchanged to accountDeletion and returns its result.
 */
class AccountDeletionAction(
    private val scope: CoroutineScope,
    private val deletionError: MutableState<Any?>,
    private val context: Context,
    private val openUrl: (String) -> Unit,
    private val api: AccountRepository,
    private val pendingDelResetDate: MutableState<Any?>,
) : () -> Any? {
    override fun invoke(): Any? {
        return accountDeletion(
            scope = scope,
            deletionError = deletionError,
            context = context,
            openUrl = openUrl,
            api = api,
            pendingDelResetDate = pendingDelResetDate,
        )
    }
}
