package im.qilin.app.data

import kotlinx.coroutines.flow.FlowCollector

/**
 * Every arrival pokes the runtime's friend-request handling; the signal's
 * value itself is not used.
 */
internal class FriendSignalSink(private val runtime: SessionRuntime) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The string is discarded, so each repeated signal triggers its own poke.
        runtime.pokeFriendRequests()
    }
}
