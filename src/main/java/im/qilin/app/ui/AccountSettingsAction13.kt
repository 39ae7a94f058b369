/*
 * Lets a settings screen pass one zero-argument callback around in place of thirteen captured
 * inputs; invoking it returns whatever accountSettings13 returns, typed Any?. The states are
 * handed on as the same MutableState objects, so writes made through them are seen by everyone
 * else holding those states.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Function object that holds the account screen's coroutine scope, repository and preference,
 * face-unlock and device-session states. A call forwards all of them unchanged to
 * accountSettings13. Every captured value is fixed at construction, so a new instance is
 * needed to pick up a replaced scope or repository.
 */
class AccountSettingsAction13(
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
        // Every argument is named. Eleven of them share the MutableState<Any?> type, so a
        // positional call would still compile if two were swapped; naming keeps each state bound
        // to its own parameter.
        return accountSettings13(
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
