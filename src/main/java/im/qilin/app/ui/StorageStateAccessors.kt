/*
 * One-line readers and writers over MutableState holders of the paid-storage page. Reading .value
 * during composition subscribes the caller to that state, and writing .value notifies whoever has
 * read it.
 */
package im.qilin.app.ui

import androidx.compose.runtime.MutableState

// Reads and writes of the paid-storage page state, in the call form its helpers use.

internal fun readKind(state: MutableState<String>): String = state.value

internal fun readYear(state: MutableState<Int>): Int = state.value

internal fun readMonth(state: MutableState<Int>): Int = state.value

internal fun readDay(state: MutableState<Int>): Int = state.value

internal fun readSelected(state: MutableState<Set<String>>): Set<String> = state.value

/**
 * Replaces the selection as a whole value.
 */
internal fun writeSelected(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

internal fun readDeleting(state: MutableState<Boolean>): Boolean = state.value

/**
 * Sets the ask-delete flag.
 */
internal fun writeAskDelete(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
