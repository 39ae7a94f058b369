/*
 * Wraps accountSettings15 as a zero-argument function value over the captured scope, the
 * repository and eleven states. Each invoke makes a fresh call with the same objects and returns
 * that call's Any? result.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Captures the same scope, repository and states as AccountSettingsAction13, in the same order, but
 * forwards them to accountSettings15 instead. Keep the two parameter lists in step when one
 * changes, or the callers building them will need separate handling.
 */
class AccountSettingsAction15(
    private val scope: CoroutineScope,
    private val emailPrefs: MutableState<Any?>,
    private val networkPrefs: MutableState<Any?>,
    private val uiPrefs: MutableState<Any?>,
    private val api: AccountRepository,
    private val faceUnlock: MutableState<Any?>,
    private val faceUnlockSupported: MutableState<Any?>,
    private val faceUnlockChecking: MutableState<Any?>,
    private val faceUnlockError: MutableState<Any?>,
    private val pendingFaceSetLock: MutableState<Any?>,
    private val faceCaptureState: MutableState<Any?>,
    private val deviceSessions: MutableState<Any?>,
    private val deviceSessionsError: MutableState<Any?>,
) : () -> Any? {
    override fun invoke(): Any? {
        // Named arguments keep the eleven same-typed states bound to the right parameters.
        // Matching names to the constructor fields makes a mismatch easy to spot when either list
        // changes.
        return accountSettings15(
            scope = scope,
            emailPrefs = emailPrefs,
            networkPrefs = networkPrefs,
            uiPrefs = uiPrefs,
            api = api,
            faceUnlock = faceUnlock,
            faceUnlockSupported = faceUnlockSupported,
            faceUnlockChecking = faceUnlockChecking,
            faceUnlockError = faceUnlockError,
            pendingFaceSetLock = pendingFaceSetLock,
            faceCaptureState = faceCaptureState,
            deviceSessions = deviceSessions,
            deviceSessionsError = deviceSessionsError,
        )
    }
}
