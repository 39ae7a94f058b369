package im.qilin.app

import android.content.Context
import im.qilin.app.call.CallSession
import im.qilin.app.crypto.OmemoDeviceStore
import im.qilin.app.crypto.OmemoService
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.ApiClient
import im.qilin.app.data.AuthRepository
import im.qilin.app.data.ChatRepository
import im.qilin.app.data.DialogRepository
import im.qilin.app.data.FriendRequestsRepository
import im.qilin.app.data.MediaCache
import im.qilin.app.data.PeerNames
import im.qilin.app.data.PrefsSessionStore
import im.qilin.app.data.PushTokenRegistrar
import im.qilin.app.data.SearchRepository
import im.qilin.app.data.SessionRuntime
import im.qilin.app.data.SessionStore
import im.qilin.app.data.local.LocalStore
import im.qilin.app.data.local.QilinDatabase
import im.qilin.app.ui.AppCtx

/** Simple manual DI. The long-lived XMPP [SessionRuntime] lives
 *  here so chat/receive works from *any* screen and across navigation. */
class AppContainer(context: Context) {
    val sessionStore: SessionStore =
        PrefsSessionStore(context, BuildConfig.API_BASE)
            .also { it.apiBase = BuildConfig.API_BASE }
    private val db = QilinDatabase.get(context)
    val localStore: LocalStore = LocalStore(db)
    val mediaCache: MediaCache = MediaCache(context)
    private val omemoDeviceStore: OmemoDeviceStore = OmemoDeviceStore(context)
    val omemo: OmemoService = OmemoService(sessionStore, omemoDeviceStore) { api() }
    val peerNames: PeerNames = PeerNames({ api() }, sessionStore)
    /** Voice-call session controller — wired to the live XMPP channel
     *  through [runtimeRef], which is null until the runtime exists. */
    val calls: CallSession = CallSession(context.applicationContext, sessionStore,
        { runtimeRef?.xmpp() }, peerNames)
    /** Started once we're logged in; reused across dialog/chat screens. */
    val sessionRuntime: SessionRuntime =
        SessionRuntime(sessionStore, localStore, omemo, peerNames, calls)
    private var runtimeRef: SessionRuntime? = null

    /**
     * A new client is built on every call from the current apiBase, so a changed base reaches
     * every later caller.
     */
    internal fun api() = ApiClient(sessionStore.apiBase)
    fun authRepository() = AuthRepository(api(), sessionStore, 120)
    fun dialogRepository() =
        DialogRepository(api(), sessionStore, localStore, { sessionRuntime.xmpp() }, omemo, peerNames)
    /**
     * Unlike the factories around it, this returns one shared instance, created on first use.
     */
    fun chatRepository(): ChatRepository = chatRepo
    fun pushTokenRegistrar() = PushTokenRegistrar(api(), sessionStore)
    fun friendRequestsRepository() = FriendRequestsRepository(api(), sessionStore)
    /**
     * Gets its own DialogRepository rather than sharing one with other callers.
     */
    fun searchRepository() = SearchRepository(api(), sessionStore, dialogRepository())
    val accountRepository by lazy { AccountRepository(api(), sessionStore, localStore) }
    private val chatRepo: ChatRepository by lazy {
        ChatRepository(api(), sessionStore, localStore, sessionRuntime, omemo, mediaCache)
    }

    /**
     * This block must stay below the runtimeRef declaration, because initializers run in source
     * order and its "= null" would otherwise overwrite the assignment.
     */
    init {
        // The calls lambda reads the runtime through this reference.
        runtimeRef = sessionRuntime
        AppCtx.init(context)
    }
}
