/*
 * Top-level getters and setters over Compose state holders for the two-step verification page.
 * Each one only reads or assigns the holder's value, so a write recomposes whatever reads the same
 * holder.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Plain reads and writes of the two-step verification page state, in the call form the 2FA
// helpers use.

internal fun readRebind(state: MutableState<Boolean>): Boolean = state.value

internal fun readEmailCode(state: MutableState<String>): String = state.value

internal fun readTotpCode(state: MutableState<String>): String = state.value

internal fun readBackupCodes(state: MutableState<List<String>>): List<String> = state.value

internal fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun writeEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun writeBackupAck(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Replaces the whole list: the state notices a new value only when it is assigned, not when
 * something inside a list changes.
 */
internal fun writeBackupCodes(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

/**
 * Goes through intValue of MutableIntState, which stores a primitive Int instead of a boxed value.
 */
internal fun writeBackupRemaining(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun writeSecret(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeOtpauth(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeTotpCode(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun writeView(state: MutableState<String>, value: String) {
    state.value = value
}
