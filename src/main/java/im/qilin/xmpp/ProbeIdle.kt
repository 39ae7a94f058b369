package im.qilin.xmpp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.PresenceBuilder
import org.jivesoftware.smack.roster.Roster
import org.jxmpp.jid.impl.JidCreate

/**
 * Sends presence probes to contacts not known to be online, then requests the last-seen
 * time of those still not online.
 *
 * [peers] — the contacts to probe; when null, the roster is used after a short delay.
 */
suspend fun CoroutineScope.probeIdle(
    peers: Collection<String>?,
    book: PresenceBook,
    session: XmppSession,
    conn: XMPPConnection,
) {
    // Explicit peers are probed at once; the roster path waits 2.5 s first.
    if (peers == null) delay(2500)
    // If reading the roster fails, the list is empty and nothing is probed.
    val targets = (peers ?: runCatching { Roster.getInstanceFor(conn).entries.map { it.jid.toString() } }
        .getOrElse { emptyList() })
        .asSequence()
        .map { PresenceBook.bare(it) }
        .filter { it.isNotBlank() && !it.contains("@conference.") }
        .filter { book.get(it)?.online != true }
        .distinct()
        .toList()
    if (targets.isEmpty()) return
    for (bare in targets) {
        // A failed send is ignored so the remaining contacts still get probed.
        runCatching {
            conn.sendStanza(
                PresenceBuilder.buildPresence()
                    .ofType(Presence.Type.probe)
                    .to(JidCreate.bareFrom(bare))
                    .build(),
            )
        }
    }
    // Gives probe replies 800 ms to mark contacts online before falling back to last-seen
    // requests.
    delay(800)
    // Still not online after the probe: ask for the last-seen time.
    for (bare in targets) {
        if (book.get(bare)?.online != true) session.requestLastSeen(conn, bare)
    }
}
