package im.qilin.app.data

import im.qilin.app.data.local.LocalStore
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class ChatRepository(private val api: ApiClient, private val store: SessionStore, private val local: LocalStore? = null) {
    private fun policyPeer(dialogId: String, kind: String, peer: String): String {
        // For groups, use the room address when it can be resolved.
        val target = peer.ifBlank { dialogId }
        return if (XmppAddresses.isGroup(dialogId, kind, target)) {
            val room = XmppAddresses.roomJid(target, dialogId)
            room.ifBlank { target }
        } else {
            target
        }
    }

    /**
     * Fetches the auto-delete policy for a dialog from the server and stores it locally;
     * on failure the locally stored policy is returned.
     */
    suspend fun syncAutoDeletePolicy(dialogId: String, peer: String): AutoDeletePolicy {
        // Without a session, neither the server nor the local store is consulted.
        val session = store.getSession() ?: return AutoDeletePolicy()
        val target = policyPeer(dialogId, "", peer)
        return try {
            // Peer addresses can contain characters like '@' or '/', so they are encoded before
            // going into the query string.
            val encoded = URLEncoder.encode(target, StandardCharsets.UTF_8.name())
            val response = api.request("GET", "/v1/history/autodelete?peer=$encoded", token = session.token)
            if (!response.ok) {
                // A failed response leaves the local store unchanged.
                val saved = local?.autoDeletePolicy(session.jid, dialogId)
                return AutoDeletePolicy(saved?.hours ?: 0, saved?.clearedAt ?: "")
            }
            val obj = JSONObject(response.body)
            // A negative hours value from the server is treated as 0.
            val hours = obj.optInt("hours", 0).coerceAtLeast(0)
            val ownClearedAt = obj.optString("clearedAt")
            val selfClearedAt = obj.optString("selfClearedAt")
            // The newest of the server and local cutoffs wins.
            val localClearedAt = local?.autoDeletePolicy(session.jid, dialogId)?.clearedAt ?: ""
            // Timestamps are compared as plain strings, so "newest" holds only if they share one
            // sortable format. An empty value loses to any set one.
            val deleteCutoff = listOf(ownClearedAt, selfClearedAt, localClearedAt).maxOrNull() ?: ""
            // Stored even when hours is 0.
            local?.setAutoDeletePolicy(session.jid, dialogId, deleteCutoff, hours)
            AutoDeletePolicy(hours, deleteCutoff)
        } catch (e: Exception) {
            // On failure, fall back to the locally stored policy.
            val saved = local?.autoDeletePolicy(session.jid, dialogId)
            AutoDeletePolicy(saved?.hours ?: 0, saved?.clearedAt ?: "")
        }
    }

}
