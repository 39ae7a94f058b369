/*
 * Wraps an upstream string flow so that collectors receive only values matching the model's
 * current dialogId.
 */
package im.qilin.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DialogIdFilterFlow(
    private val upstream: Flow<String>,
    private val model: ChatViewModel,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts its own upstream collection.
        upstream.collect(DialogIdFilterCollector(collector, model))
    }
}
