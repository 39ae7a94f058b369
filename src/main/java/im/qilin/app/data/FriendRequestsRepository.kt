/*
 * Fetches paged incoming and outgoing friend requests and posts accept or reject actions, using
 * the token of the store's current session. load builds one query from two independent offsets and
 * a shared limit, then hands the JSON body to parseBundle, which reads each side through parseList
 * with a field prefix of "from" or "to". Every failure path (no session, a non-ok response or any
 * exception) ends in an empty Bundle or ActionResult.Fail instead of throwing.
 */
package im.qilin.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the friend-requests HTTP API.
 */
class FriendRequestsRepository(
    private val api: ApiClient,
    private val store: SessionStore,
) {
    /**
     * Per-side fetch windows (для infinite scroll). [incomingHasMore] /
     * [outgoingHasMore] are true only when the server reports more rows
     * and that side of the current page is not empty.
     */
    data class Bundle(
        val incoming: List<FriendRequestDto>,
        val outgoing: List<FriendRequestDto>,
        val incomingHasMore: Boolean = false,
        val outgoingHasMore: Boolean = false,
    )

    enum class ActionResult { Ok, Expired, Fail }

    fun load(incomingOffset: Int = 0, outgoingOffset: Int = 0, limit: Int = 30): Bundle {
        // With no session, no request is sent and an empty Bundle is returned, with both hasMore
        // flags left false.
        val token = store.session?.token ?: return Bundle(emptyList(), emptyList())
        return try {
            val path =
                "/v1/friend-requests?limit=$limit" +
                    "&incomingOffset=$incomingOffset" +
                    "&outgoingOffset=$outgoingOffset"
            val resp = api.request("GET", path, token = token)
            if (!resp.ok) return Bundle(emptyList(), emptyList())
            parseBundle(resp.body)
        } catch (_: Exception) {
            // Parse errors from parseBundle are caught here as well, so callers see a malformed
            // body the same way as an empty result.
            Bundle(emptyList(), emptyList())
        }
    }

    /**
     * accept and reject fold Expired into false, so their callers cannot tell a request handled
     * elsewhere from a failure; action keeps that distinction.
     */
    fun accept(id: String): Boolean = action(id, "accept") == ActionResult.Ok

    fun reject(id: String): Boolean = action(id, "reject") == ActionResult.Ok

    /**
     * Distinguishes a 409 'rejected' (the request was already handled
     * elsewhere) from a real network/server failure.
     */
    fun action(id: String, verb: String): ActionResult {
        val token = store.session?.token ?: return ActionResult.Fail
        return try {
            val resp = api.request("POST", "/v1/friend-requests/$id/$verb", "{}", token)
            when {
                resp.ok -> ActionResult.Ok
                // Expired needs both status 409 and the quoted word "rejected" somewhere in the
                // body; a 409 without it counts as Fail.
                resp.status == 409 && resp.body.contains("\"rejected\"") -> ActionResult.Expired
                else -> ActionResult.Fail
            }
        } catch (_: Exception) {
            ActionResult.Fail
        }
    }

    companion object {
        fun parseBundle(body: String): Bundle {
            val root = JSONObject(body)
            // Incoming rows read prefixed fields such as fromName and fromJid, and outgoing rows
            // read toName and toJid.
            val incoming = parseList(root.optJSONArray("incoming"), "from")
            val outgoing = parseList(root.optJSONArray("outgoing"), "to")
            return Bundle(
                incoming = incoming,
                outgoing = outgoing,
                incomingHasMore = root.optBoolean("incomingHasMore", false) && incoming.isNotEmpty(),
                outgoingHasMore = root.optBoolean("outgoingHasMore", false) && outgoing.isNotEmpty(),
            )
        }

        private fun parseList(arr: JSONArray?, side: String): List<FriendRequestDto> {
            if (arr == null) return emptyList()
            return buildList {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped, so one bad entry does not
                    // drop the whole list.
                    val o = arr.optJSONObject(i) ?: continue
                    val email = o.optString("${side}Email")
                    val jid = o.optString("${side}Jid")
                    add(
                        FriendRequestDto(
                            o.optString("id"),
                            o.optString("${side}Name").ifBlank {
                                // The name falls back in this order: the side name, displayName,
                                // email, then the jid before "@". For example, blank names, a
                                // blank email and jid "ann@host" give "ann"; optString yields ""
                                // for missing keys.
                                o.optString("displayName")
                            }.ifBlank { email }.ifBlank { jid.substringBefore("@") },
                            o.optString("message"),
                            jid,
                            email,
                        )
                    )
                }
            }
        }
    }
}
