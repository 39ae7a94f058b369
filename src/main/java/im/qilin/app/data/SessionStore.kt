/*
 * Holds the signed-in accounts, which one is active, a roster state flow, and operations that
 * place, switch, patch or remove accounts.
 */
package im.qilin.app.data

import kotlinx.coroutines.flow.StateFlow

interface SessionStore {
    var maxAccounts: Int
    val maxAccountsFlow: StateFlow<Int>
    var apiBase: String
    var deviceId: String
    var session: AccountSession?
    val accounts: List<AccountSession>
    val activeIndex: Int
    val roster: StateFlow<AccountSlots.State>
    fun placeAccount(next: AccountSession, max: Int = maxAccounts): Int
    fun switchTo(index: Int): Boolean
    fun patchAccount(token: String, transform: (AccountSession) -> AccountSession)
    fun replaceRoster(state: AccountSlots.State)
    fun removeActive()
    /**
     * The default simply assigns null to session.
     */
    fun clearSession() {
        session = null
    }
}
