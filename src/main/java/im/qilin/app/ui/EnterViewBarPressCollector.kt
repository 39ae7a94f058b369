/*
 * Collects an interaction flow and runs the handler currently held in the given State on each
 * PressInteraction.Press, ignoring every other interaction.
 */
package im.qilin.app.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

private class EnterViewBarPressCollector(
    private val pressDelegate: State<() -> Unit>,
) : FlowCollector<Interaction> { override suspend fun emit(value: Interaction) { if (value is PressInteraction.Press) { enterViewBarPress(pressDelegate).invoke() } } }
