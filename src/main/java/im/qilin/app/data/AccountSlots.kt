package im.qilin.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure logic for the account-switcher slot list — no Android UI dependencies, so it is unit-testable.
 * Keeps the rules for adding/replacing/switching slots in one place.
 */
object AccountSlots {
    /** Maximum number of signed-in accounts kept on-device. */
    const val MAX = 3

    data class State(val accounts: List<AccountSession> = emptyList(), val activeIndex: Int = 0) {
        /**
         * Out-of-range index yields null rather than throwing.
         */
        val current: AccountSession? get() = accounts.getOrNull(activeIndex)
    }

    data class Placed(val state: State, val slot: Int)

    /**
     * Put [next] into the list: re-sign-in for an existing email replaces that slot; otherwise it is
     * appended if there is room. Returns the 1-based slot, or 0 if the list is full (nothing changed).
     */
    fun place(state: State, next: AccountSession, max: Int = MAX): Placed {
        val existing = state.accounts.indexOfFirst { sameEmail(it.email, next.email) }
        if (existing >= 0) {
            val list = state.accounts.toMutableList(); list[existing] = next
            // The replaced slot becomes active; slot numbers are 1-based.
            return Placed(State(list, existing), existing + 1)
        }
        /**
         * Checked after the email match, so re-sign-in still replaces a slot when the list is
         * full.
         */
        if (state.accounts.size >= max) return Placed(state, 0)
        val list = state.accounts + next
        return Placed(State(list, list.lastIndex), list.size)
    }

    /**
     * Make [next] the session that owns the app; null clears every slot. A slot with the same email is
     * replaced and selected, otherwise the active slot is overwritten.
     */
    fun replaceCurrent(state: State, next: AccountSession?): State {
        if (next == null) return State()
        if (state.accounts.isEmpty()) return State(listOf(next), 0)

        val sameEmailIndex = state.accounts.indexOfFirst { sameEmail(it.email, next.email) }
        if (sameEmailIndex >= 0) {
            val list = state.accounts.toMutableList()
            // The matching slot takes the new session, including a freshly issued token.
            list[sameEmailIndex] = next
            // The matching slot becomes active.
            return State(list, sameEmailIndex)
        }
        val safeIndex = state.activeIndex.coerceIn(0, state.accounts.lastIndex)
        val list = state.accounts.toMutableList(); list[safeIndex] = next
        return State(list, safeIndex)
    }

    /** Select [index]; null when out of range. */
    fun switchTo(state: State, index: Int): State? =
        if (index in state.accounts.indices) state.copy(activeIndex = index) else null

    /** Patch exactly one token-bound slot. */
    fun patch(state: State, token: String, transform: (AccountSession) -> AccountSession): State {
        if (token.isBlank()) return state
        val index = state.accounts.indexOfFirst { it.token == token }
        if (index < 0) return state

        val next = state.accounts.toMutableList()
        next[index] = transform(next[index])
        // The transform may give the slot a blank or already used token, so dedupe runs again.
        return dedupe(State(next, state.activeIndex.coerceIn(0, next.lastIndex)))
    }

    /** Remove duplicate and blank token slots without changing the active session. */
    fun dedupe(state: State): State {
        // A single slot is returned as is, even with a blank token.
        if (state.accounts.size < 2) return state
        val seen = HashSet<String>()
        // Keeps the first slot for each token and drops blank tokens; the set add fails on
        // repeats.
        val unique = state.accounts.filter { it.token.isNotBlank() && seen.add(it.token) }
        if (unique.size == state.accounts.size) return state

        val selectedToken = state.current?.token
        val nextActive = unique
            .indexOfFirst { selectedToken != null && it.token == selectedToken }
            .takeIf { it >= 0 }
            ?: 0
        return State(unique, nextActive)
    }

    /** Drop the active slot and select the first remaining one. */
    fun removeActive(state: State): State {
        if (state.accounts.isEmpty()) return state
        // A stale index is clamped, e.g. activeIndex 5 with 3 slots removes index 2.
        val safeActive = state.activeIndex.coerceIn(0, state.accounts.lastIndex)
        // Removing the last slot leaves an empty list whose current is null.
        return State(state.accounts.filterIndexed { index, _ -> index != safeActive }, 0)
    }

    fun sameEmail(a: String, b: String): Boolean = a.trim().equals(b.trim(), ignoreCase = true)

    // ---- persistence ----

    fun encode(list: List<AccountSession>): String {
        val arr = JSONArray()
        list.forEach { s ->
            arr.put(
                JSONObject()
                    .put("token", s.token).put("userId", s.userId).put("email", s.email)
                    .put("displayName", s.displayName).put("jid", s.jid).put("publicId", s.publicId)
                    .put("xmppTicket", s.xmppTicket).put("avatar", s.avatar),
            )
        }
        return arr.toString()
    }

    fun decode(raw: String): List<AccountSession> {
        // Malformed input yields an empty list instead of an exception.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val out = ArrayList<AccountSession>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val token = o.optString("token")
            // Entries without a token are dropped, so slots saved with a blank token do not come
            // back.
            if (token.isBlank()) continue
            out.add(
                AccountSession(
                    token = token, userId = o.optString("userId"), email = o.optString("email"),
                    displayName = o.optString("displayName"), jid = o.optString("jid"),
                    publicId = o.optString("publicId"), xmppTicket = o.optString("xmppTicket"),
                    avatar = o.optString("avatar"),
                ),
            )
        }
        return out
    }

    /**
     * Fold a profile response [body] into [base]. Server values win for profile and routing fields,
     * but a server `null` does not erase the avatar URL. Non-JSON responses leave [base] intact.
     */
    fun mergeMe(base: AccountSession, body: String): AccountSession {
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return base
        // toString accepts numeric ids (42 becomes "42"); JSON null prints as "null" and falls
        // back to base.userId.
        val id = json.opt("id")?.toString()
            ?.takeIf { it.isNotBlank() && it != "null" }
            ?: base.userId

        // A blank server value also keeps previous, so only a non-empty string overwrites a field.
        fun keep(field: String, previous: String): String =
            if (json.has(field) && !json.isNull(field)) json.optString(field).ifBlank { previous }
            else previous

        // An absent or null publicId becomes empty, while an absent or null avatar keeps the base
        // value.
        return base.copy(
            userId = id,
            email = keep("email", base.email),
            displayName = keep("displayName", base.displayName),
            jid = keep("jid", base.jid),
            publicId = if (json.has("publicId") && !json.isNull("publicId")) json.optString("publicId") else "",
            avatar = if (json.has("avatar") && !json.isNull("avatar")) json.optString("avatar") else base.avatar,
        )
    }

    data class Reconcile(
        val state: State,
        val changed: Boolean,
        val currentRemoved: Boolean,
        val currentJidChanged: Boolean,
        val jidMoves: List<Pair<String, String>>,
    )

    /**
     * Apply refreshed sessions by exact token. A `null` value removes that token's slot; tokens absent
     * from [updates] are kept as they are.
     */
    fun reconcile(state: State, updates: Map<String, AccountSession?>): Reconcile {
        if (state.accounts.isEmpty() || updates.isEmpty()) {
            return Reconcile(state, false, false, false, emptyList())
        }

        val previous = state.current
        val previousToken = previous?.token
        val next = ArrayList<AccountSession>(state.accounts.size)
        val jidMoves = ArrayList<Pair<String, String>>()
        var currentRemoved = false

        for (account in state.accounts) {
            if (account.token !in updates) {
                next.add(account)
                continue
            }

            val updated = updates[account.token]
            if (updated == null) {
                if (account.token == previousToken) currentRemoved = true
                continue
            }
            // A move is recorded only when both jids are non-blank and differ ignoring case.
            if (updated.jid.isNotBlank() && account.jid.isNotBlank() && !updated.jid.equals(account.jid, ignoreCase = true)) {
                jidMoves.add(account.jid to updated.jid)
            }
            next.add(updated)
        }

        /**
         * A removed current account falls back to the first slot; dedupe below may move the index
         * again.
         */
        val preservedIndex = if (currentRemoved) {
            0
        } else {
            next.indexOfFirst { it.token == previousToken }
                .takeIf { it >= 0 }
                ?: 0
        }
        val deduped = dedupe(State(next, preservedIndex))
        /**
         * True only when the old current jid is the source of a recorded move.
         */
        val currentJidChanged = !currentRemoved &&
            jidMoves.any { previous?.jid?.equals(it.first, ignoreCase = true) == true }

        return Reconcile(
            state = deduped,
            changed = deduped != state,
            currentRemoved = currentRemoved,
            currentJidChanged = currentJidChanged,
            jidMoves = jidMoves,
        )
    }
}
