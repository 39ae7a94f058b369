/*
 * Collects an interaction flow, and on each PressInteraction.Press reads the current handler from
 * the given State and runs it, so a later replaced handler is the one called; other interactions
 * are ignored.
 */
package im.qilin.app.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

private class CommentComposerPressCollector(
    private val pressDelegate: State<() -> Unit>,
) : FlowCollector<Interaction> { override suspend fun emit(value: Interaction) { if (value is PressInteraction.Press) { commentComposerPress(pressDelegate).invoke() } } }

/** Reads the current press handler out of its state. */
private fun commentComposerPress(state: State<() -> Unit>): () -> Unit = state.value
