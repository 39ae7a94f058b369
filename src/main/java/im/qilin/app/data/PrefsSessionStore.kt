/*
 * Keeps a multi-account roster in SharedPreferences and exposes it as a StateFlow. At construction
 * the roster is read once, either by decoding the stored JSON list or by moving the older flat
 * single-account keys into a one-entry list. After that, every change goes through publish, which
 * dedupes, persists and then sets the flow. The session, accounts and activeIndex properties all
 * read the flow's current value. The API base and device id are stored under their own keys, while
 * the account cap lives only in memory and starts at 3 for each instance.
 */
package im.qilin.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlin.ranges.coerceIn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 基于 SharedPreferences 的多账号会话存储：
 * [accounts] JSON 数组 + [activeIndex]；读入时规范化、写出同时镜像扁平当前账号键。
 *
 * [roster] 为多账号名单唯一事实源。所有写入经 [publish] 先去重并持久化，再更新 Flow；
 * [session]/[accounts]/[activeIndex] 皆为 [roster] 的派生视图，保证读到的永远是最近一次已发布的名单。
 */
class PrefsSessionStore(
    context: Context,
    private val defaultApiBase: String,
) : SessionStore {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _roster = MutableStateFlow(AccountSlots.State())
    /**
     * The cap is not persisted, so a new instance starts at 3 again; the setter ignores values
     * below 1.
     */
    private val _maxAccounts = MutableStateFlow(3)

    /** 内存侧读一次入名单（单写者：init 起始 + 之后必经 [publish]）。 */
    init {
        // This runs after prefs and _roster are initialized, because Kotlin runs initializers in
        // declaration order; loadInitial may already call persist here.
        _roster.value = loadInitial()
    }

    override val roster: StateFlow<AccountSlots.State> = _roster.asStateFlow()
    override val maxAccountsFlow: StateFlow<Int> = _maxAccounts.asStateFlow()

    /** 账号上限；小于 1 的值被忽略。 */
    override var maxAccounts: Int
        get() = _maxAccounts.value
        set(value) {
            if (value >= 1) _maxAccounts.value = value
        }

    /**
     * The stored value is normalized again on every read, and defaultApiBase is used when the key
     * is missing.
     */
    override var apiBase: String
        get() = ApiClient.normalizeBase(prefs.getString(KEY_API, defaultApiBase) ?: defaultApiBase)
        set(value) = prefs.edit().putString(KEY_API, ApiClient.normalizeBase(value)).apply()

    override var deviceId: String
        get() {
            val existing = prefs.getString(KEY_DEVICE, null)
            // A missing or blank stored id is replaced: a new "android-" plus random UUID is
            // generated on first read and saved.
            if (!existing.isNullOrBlank()) return existing
            val fresh = "android-" + UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE, fresh).apply()
            return fresh
        }
        set(value) = prefs.edit().putString(KEY_DEVICE, value).apply()

    /**
     * Setting a session replaces only the current slot through AccountSlots.replaceCurrent, and
     * the result is then published like any other change.
     */
    override var session: AccountSession?
        get() = _roster.value.current
        set(value) = publish(AccountSlots.replaceCurrent(_roster.value, value))

    override val accounts: List<AccountSession>
        get() = _roster.value.accounts

    override val activeIndex: Int
        get() = _roster.value.activeIndex

    override fun placeAccount(next: AccountSession, max: Int): Int {
        val result = AccountSlots.place(_roster.value, next, max)
        // A slot of 0 from AccountSlots.place means nothing is written and nothing is emitted; any
        // other slot is published and returned.
        if (result.slot == 0) return 0
        publish(result.state)
        return result.slot
    }

    override fun switchTo(index: Int): Boolean {
        // A null result leaves the roster untouched and reports false.
        val switched = AccountSlots.switchTo(_roster.value, index) ?: return false
        publish(switched)
        return true
    }

    override fun patchAccount(token: String, transform: (AccountSession) -> AccountSession) {
        publish(AccountSlots.patch(_roster.value, token, transform))
    }

    override fun removeActive() {
        publish(AccountSlots.removeActive(_roster.value))
    }

    override fun replaceRoster(state: AccountSlots.State) = publish(state)

    /**
     * 读入初始名单：有名单键 → 解码规范化；无名单键而存扁平令牌 → 单元素迁移并写出；
     * 都无 → 空名单。
     */
    private fun loadInitial(): AccountSlots.State {
        val raw = prefs.getString(KEY_ACCOUNTS, null)
        if (raw != null) {
            val decoded = AccountSlots.decode(raw)
            // The empty case needs its own branch, because coerceIn(0, -1) throws when the maximum
            // is below the minimum.
            val active = if (decoded.isNotEmpty()) {
                // A stale index is clamped; for example, with 3 decoded accounts and a stored
                // index of 5, the active index becomes 2.
                prefs.getInt(KEY_ACTIVE, 0).coerceIn(0, decoded.lastIndex)
            } else 0
            val state = AccountSlots.dedupe(AccountSlots.State(decoded, active))
            // 去重后名单有变化则回写，下一进程直接读干净数据。
            if (state.accounts.size != decoded.size) persist(state)
            return state
        }
        // A null result here, meaning there is neither a list key nor a usable flat token, yields
        // an empty roster.
        val legacy = legacySession() ?: return AccountSlots.State()
        val state = AccountSlots.State(listOf(legacy), activeIndex = 0)
        persist(state) // 迁移落盘。
        return state
    }

    /**
     * 发布新名单：先 [dedupe] 去重，再持久化（写名单并镜像写扁平当前账号键），
     * 最后更新 [roster]。
     */
    private fun publish(state: AccountSlots.State) {
        val deduped = AccountSlots.dedupe(state)
        // Persisting before setting the flow means the preferences already hold a state by the
        // time collectors receive it.
        persist(deduped)
        _roster.value = deduped
    }

    /** 无名单键时的迁移：扁平单账号键 [KEY_TOKEN]/[KEY_UID]/... → AccountSession。 */
    private fun legacySession(): AccountSession? {
        val token = prefs.getString(KEY_TOKEN, null) ?: return null
        // A blank token counts as no account, and missing other fields default to empty strings.
        if (token.isBlank()) return null
        return AccountSession(
            token = token,
            userId = prefs.getString(KEY_UID, "") ?: "",
            email = prefs.getString(KEY_EMAIL, "") ?: "",
            displayName = prefs.getString(KEY_NAME, "") ?: "",
            jid = prefs.getString(KEY_JID, "") ?: "",
            publicId = prefs.getString(KEY_PUBLIC, "") ?: "",
            xmppTicket = prefs.getString(KEY_XMPP, "") ?: "",
        )
    }

    /**
     * 持久化 [state]：写名单、当前索引与扁平当前账号键；无当前账号时移除扁平键。
     */
    private fun persist(state: AccountSlots.State) {
        val current = state.current
        val editor = prefs.edit()
            .putString(KEY_ACCOUNTS, AccountSlots.encode(state.accounts))
            .putInt(KEY_ACTIVE, state.activeIndex)
        // With no current account, the flat mirror keys are removed so that they cannot describe
        // an account that is gone.
        if (current == null) {
            editor.remove(KEY_TOKEN).remove(KEY_UID).remove(KEY_EMAIL).remove(KEY_NAME)
                .remove(KEY_JID).remove(KEY_PUBLIC).remove(KEY_XMPP)
        } else {
            editor.putString(KEY_TOKEN, current.token).putString(KEY_UID, current.userId)
                .putString(KEY_EMAIL, current.email).putString(KEY_NAME, current.displayName)
                .putString(KEY_JID, current.jid).putString(KEY_PUBLIC, current.publicId)
                .putString(KEY_XMPP, current.xmppTicket)
        }
        // apply commits to the in-memory preferences at once and writes to disk asynchronously.
        editor.apply()
    }

    companion object {
        private const val PREFS = "qilin_session"
        private const val KEY_API = "api_base"
        private const val KEY_DEVICE = "device_id"
        private const val KEY_ACCOUNTS = "accounts"
        private const val KEY_ACTIVE = "active_index"
        private const val KEY_TOKEN = "token"
        private const val KEY_UID = "user_id"
        private const val KEY_EMAIL = "email"
        private const val KEY_NAME = "display_name"
        private const val KEY_JID = "jid"
        private const val KEY_PUBLIC = "public_id"
        private const val KEY_XMPP = "xmpp_ticket"
    }
}
