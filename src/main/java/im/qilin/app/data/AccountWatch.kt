package im.qilin.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Account-state probe. Every `GET /v1/auth/me` sweep mirrors what the server did:
 *
 * - `2xx` → merge the response into that slot;
 * - `401` → prune that slot;
 * - anything else, or a transport error → keep the slot (an outage must not log the user out);
 * - and when a slot's JID changed and EXACTLY ONE surviving slot holds the new JID (with none
 *   left on the old one), the identity is re-keyed before the roster is committed.
 *
 * `GET /v1/config` also runs here: it carries `maxAccounts`.
 *
 * Any outcome is written through [SessionStore.replaceRoster] in a single commit.
 */
class AccountWatch(
  private val store: SessionStore,
  private val api: ApiClient = ApiClient(store.apiBase),
  /** JID-change re-key hook (old → new). */
  private val rekey: suspend (String, String) -> Unit = { _, _ -> },
) {
  /**
   * GET /v1/config → persist `maxAccounts`. Failure-tolerant: a missing field or a failed
   * request leaves the current cap in place.
   */
  suspend fun refreshMaxAccounts() {
    val resp = withContext(Dispatchers.IO) {
      runCatching { api.request("GET", "/v1/config") }.getOrNull()
    } ?: return
    if (!resp.ok) return
    val n = runCatching { JSONObject(resp.body).optInt("maxAccounts") }.getOrDefault(0)
    if (n >= 1) store.maxAccounts = n
  }

  /**
   * One sweep: probe every slot, reconcile atomically.
   *
   * IO-dispatched: one blocking GET per slot.
   */
  suspend fun probe(): AccountSlots.Reconcile = withContext(Dispatchers.IO) {
    val roster = store.roster.value
    if (roster.accounts.isEmpty()) {
      return@withContext AccountSlots.Reconcile(roster, changed = false, currentJidChanged = false, currentRemoved = false, jidMoves = emptyList())
    }

    val outcomes = LinkedHashMap<String, AccountSession?>()
    for (slot in roster.accounts) {
      val resp = runCatching { api.request("GET", "/v1/auth/me", null, token = slot.token) }.getOrNull()
        ?: continue                                              // transport error → keep the slot
      when {
        resp.status == 401 -> outcomes[slot.token] = null        // revoked/expired → prune
        resp.ok -> outcomes[slot.token] = AccountSlots.mergeMe(slot, resp.body)
        else -> {}                                               // 5xx/other → leave as-is
      }
    }

    val out = AccountSlots.reconcile(store.roster.value, outcomes)

    // Re-key before the commit, and only when exactly one surviving slot carries the new JID
    // and none still carries the old one; failures of the hook are ignored.
    val surviving = out.state.accounts
    for ((old, new) in out.jidMoves) {
      val jidKept = surviving.count { it.jid.equals(new, ignoreCase = true) } == 1
      val oldStillAlive = surviving.any { it.jid.equals(old, ignoreCase = true) }
      if (jidKept && !oldStillAlive) {
        runCatching { rekey(old, new) }
      }
    }

    if (out.changed) {
      store.replaceRoster(out.state)
    }
    out
  }
}
