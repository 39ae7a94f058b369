/*
 * Packs the reset call and its six inputs into one no-argument function value, so a button or
 * dialog can hold a single callback. The three states are typed MutableState<Any?>, and their
 * contents pass through uninspected.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Captures the reset-related states, context and repository once. Each call forwards them
 * unchanged to accountReset and returns its result.
 */
class AccountResetAction(
    private val scope: CoroutineScope,
    private val pendingResetDate: MutableState<Any?>,
    private val context: Context,
    private val api: AccountRepository,
    private val resetError: MutableState<Any?>,
    private val resetInfo: MutableState<Any?>,
) : () -> Any? {
    override fun invoke(): Any? {
        return accountReset(
            scope = scope,
            pendingResetDate = pendingResetDate,
            context = context,
            api = api,
            resetError = resetError,
            resetInfo = resetInfo,
        )
    }
}
