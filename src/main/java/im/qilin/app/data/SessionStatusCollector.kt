/*
 * Mirrors each XMPP status into the runtime's online flag, and on Online refreshes OMEMO state and
 * schedules a delayed heal.
 */
package im.qilin.app.data

import im.qilin.xmpp.XmppSession
import im.qilin.xmpp.XmppStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class SessionStatusCollector(private val runtime: SessionRuntime, private val launchScope: CoroutineScope, private val session: AccountSession, private val xmpp: XmppSession) : FlowCollector<XmppStatus> {
    override suspend fun emit(value: XmppStatus) {
        val on = value === XmppStatus.Online
        runtime._online.value = on
        if (on) {
            runtime.omemo?.onAccountChanged()
            // The return is non-local from emit, so a null connection also skips warm and the
            // heal; publish exceptions are swallowed.
            runCatching { runtime.omemo?.publish(xmpp.connection() ?: return) }
            runtime.omemo?.warm(session.jid, xmpp.connection())
            // Launched on runtime.scope so emit does not wait for the heal's delay.
            runtime.scope.launch { healAfterDelay(runtime, xmpp, session) }
        }
    }
}
