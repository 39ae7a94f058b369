/*
 * Keeps the account roster and the account limit in StateFlows that observers can collect. Each
 * mutator reads the current roster, computes a new state through AccountSlots and writes it back
 * through publish. session, accounts and activeIndex are all read from that same roster value, and
 * nothing is persisted beyond the instance.
 */
package im.qilin.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * RAM-backed [SessionStore] with plain `var`s.
 */
class InMemorySessionStore(
    initialApiBase: String = "https://api.example",
    initialDeviceId: String = "test-device",
) : SessionStore {
    private val rosterFlow = MutableStateFlow(AccountSlots.State())
    private val maxFlow = MutableStateFlow(3)

    override val roster: StateFlow<AccountSlots.State> = rosterFlow.asStateFlow()
    override val maxAccountsFlow: StateFlow<Int> = maxFlow.asStateFlow()

    /**
     * normalizeBase runs only at construction, and later assignments are stored as given.
     */
    override var apiBase: String = ApiClient.normalizeBase(initialApiBase)
    override var deviceId: String = initialDeviceId
    /**
     * Values below 1 are ignored, so the limit never drops under 1.
     */
    override var maxAccounts: Int
        get() = maxFlow.value
        set(value) { if (value >= 1) maxFlow.value = value }

    /**
     * There is no separate session field: setting it replaces the roster's current entry.
     */
    override var session: AccountSession?
        get() = rosterFlow.value.current
        set(value) { publish(AccountSlots.replaceCurrent(rosterFlow.value, value)) }
    override val accounts: List<AccountSession>
        get() = rosterFlow.value.accounts
    override val activeIndex: Int
        get() = rosterFlow.value.activeIndex

    override fun placeAccount(next: AccountSession, max: Int): Int {
        val result = AccountSlots.place(rosterFlow.value, next, max)
        // A slot of 0 means placement was refused, and the roster is left unpublished.
        if (result.slot == 0) return 0
        publish(result.state)
        return result.slot
    }

    override fun switchTo(index: Int): Boolean {
        // A null result means the index was refused, so the roster stays unchanged.
        val state = AccountSlots.switchTo(rosterFlow.value, index) ?: return false
        publish(state)
        return true
    }

    override fun patchAccount(token: String, transform: (AccountSession) -> AccountSession) {
        publish(AccountSlots.patch(rosterFlow.value, token, transform))
    }

    override fun removeActive() {
        publish(AccountSlots.removeActive(rosterFlow.value))
    }

    override fun replaceRoster(state: AccountSlots.State) = publish(state)

    // Every write goes through dedupe so the roster never holds duplicates.
    private fun publish(state: AccountSlots.State) {
        rosterFlow.value = AccountSlots.dedupe(state)
    }
}
