/*
 * Builds the app's Compose navigation graph and runs the long-lived effects that sit above every
 * route. AppNav picks the start route from whether a session exists. It keeps an account watch
 * running while the screen is STARTED, turns call failures into toasts, routes incoming shared
 * links, and holds the chatroom shown by the current route. Call placement is split in two:
 * beginCall stores the target in pendingCall and launches the permission prompt, and AppNav's
 * launcher callback takes that target and starts the call. openActiveAccount is the shared reset
 * path, used by logout and closeLogin, that restarts the runtime and clears the back stack.
 */
package im.qilin.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import im.qilin.app.AppContainer
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.AccountWatch
import im.qilin.app.data.ChatroomWire
import im.qilin.xmpp.XmppSession
import im.qilin.xmpp.XmppStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * App routing + global side-effect observers (account switch resync, calls,
 * shared-link handling, chatroom membership), together with the route graph.
 */
@Composable
fun AppNav(container: AppContainer, incomingLink: String? = null, onLinkHandled: () -> Unit = {}) {
    val navController = rememberNavController()
    // Update prompt trigger; the settings page bumps it.
    val appUpdateState = remember { mutableStateOf(0) }
    val appUpdate by appUpdateState
    // The prompt reads the plain counter value, while the settings route below receives
    // appUpdateState itself, so a change made there recomposes this call.
    AppUpdatePrompt(appUpdate)
    val scope = rememberCoroutineScope()
    // The start route is chosen from the session at first composition; later account changes move
    // between dialogs and login through navigate with popUpTo(0), not through this value.
    val start = if (container.sessionStore.session != null) "dialogs" else "login"
    val accountRepo = container.accountRepository

    // The token is read from the store on every call rather than captured, so routes holding
    // tokenFn always see the account that is active at the moment they call it.
    val tokenFn: () -> String? = { container.sessionStore.session?.token }
    // Order matters: music stops, the session is logged out off the main thread, and only then
    // does openActiveAccount rebuild navigation, landing on dialogs if a session remains and on
    // login otherwise.
    val logout: suspend () -> Unit = {
        MediaPlayerHolder.stop()
        withContext(Dispatchers.IO) { logoutSession(container) }
        openActiveAccount(container, accountRepo, navController)
    }

    // Switches to another account slot; selecting the active one is a no-op.
    val switchAccount: (Int) -> Unit = { index ->
        if (index != container.sessionStore.activeIndex) {
            MediaPlayerHolder.stop()
            // Music is stopped synchronously; the switch itself runs in the composition's scope
            // and is cancelled if AppNav leaves composition.
            scope.launch { appNavSwitchAccount(container, index, accountRepo, navController) }
        }
    }

    // Account watch; cached local data follows a rekeyed account.
    val watch = remember {
        // Remembered so one watch instance survives recomposition; rekey moves locally cached data
        // from the old account key to the new one.
        AccountWatch(
            store = container.sessionStore,
            rekey = { from, to -> container.localStore.rekeyAccount(from, to) },
        )
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The watch runs only while the lifecycle is at least STARTED. When the active account was
    // removed or changed, the runtime restarts and the back stack resets.
    LaunchedEffect(lifecycle) {
        // repeatOnLifecycle cancels watchAccounts whenever the lifecycle falls below STARTED and
        // starts it again on return, so the watch never runs in the background.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            watchAccounts(watch, navController, container, accountRepo)
        }
    }
    // Account roster and the account cap.
    val rosterState = container.sessionStore.roster.collectAsStateWithLifecycle()
    // accountState is read here for the link effect; rosterState itself is handed to routes so
    // they collect it on their own.
    val accountState by rosterState
    val maxAccountsState = container.sessionStore.maxAccountsFlow.collectAsStateWithLifecycle()

    val context = LocalContext.current
    // Calls: hold the target until the permissions prompt resolves.
    val pendingCallState = remember { mutableStateOf<Triple<String, String, Boolean>?>(null) }
    // The Triple holds the peer JID, its display label and the video flag, in that order.
    var pendingCall by pendingCallState
    val callPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        val held = pendingCall
        pendingCall = null
        val (peer, peerName, video) = held ?: return@rememberLauncherForActivityResult
        // The result map only covers what was requested, and beginCall requests only missing
        // permissions. For example, a video call with audio already granted asks only for CAMERA,
        // so RECORD_AUDIO is absent here and is checked directly instead.
        val audioOk = granted[Manifest.permission.RECORD_AUDIO]
            ?: (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        // Voice calls skip the camera check entirely.
        val videoOk = !video || (granted[Manifest.permission.CAMERA]
            ?: (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED))
        if (audioOk && videoOk) {
            MediaPlayerHolder.stop() // music would hold the audio pipeline
            container.calls.start(peer, peerName, video)
        } else {
            Toast.makeText(context, "无法使用麦克风/摄像头", Toast.LENGTH_SHORT).show()
        }
    }

    // Surface call failures as a toast.
    val calls = container.calls
    LaunchedEffect(calls) {
        // Collects for as long as this effect stays composed; it restarts only if the calls object
        // changes.
        container.calls.toasts.collect(AppNavToastCollector(context))
    }

    // Active chatroom: the room JID comes from the current route's own
    // dialogId argument when the route shows a chatroom.
    val roomBackStackEntry by navController.currentBackStackEntryAsState()
    // Non-null only on a chat route whose kind argument is chatroom. In that case dialogId is
    // decoded with Routes.dec and kept only if ChatroomWire.isRoomJid accepts it. Any other route
    // yields null, which ends the membership effect below.
    val roomJid: String? = roomBackStackEntry?.arguments
        ?.takeIf { it.getString("kind") == "chatroom" }
        ?.getString("dialogId")
        ?.let(Routes::dec)
        ?.takeIf(ChatroomWire::isRoomJid)

    // ── Shared-link routing — only as a LOGGED-IN user, never on the login
    //    screen. A link pinned to another account index selects that account
    //    first; links of accounts outside the roster are dropped.
    val runtime = container.sessionRuntime
    val accountToken = accountState.current?.token
    val onLoginRoute = roomBackStackEntry?.destination?.route == "login"
    // Keyed on the link, the token and the login flag. An early return that does not call
    // onLinkHandled leaves the link pending, so it is tried again when the user logs in, leaves
    // login, or switches account.
    LaunchedEffect(incomingLink, accountToken, onLoginRoute) {
        val link = incomingLink ?: return@LaunchedEffect
        if (accountToken == null) return@LaunchedEffect
        // Rechecks the live entry rather than the key captured at launch.
        if (roomBackStackEntry?.destination?.route == "login") return@LaunchedEffect
        // Links that are not for this site are consumed and ignored.
        if (!ChatroomWire.isSiteUrl(link, container.sessionStore.apiBase)) {
            onLinkHandled()
            return@LaunchedEffect
        }
        val pinned = ChatroomWire.accountIndex(link)
        // A link pinned to another account is not consumed: switching changes the token and reruns
        // this effect. Example: a roster of two, index 0 active, link pinned to 1; the account
        // switches, and on the rerun pinned equals activeIndex, so the link is resolved. A link
        // pinned to index 2 falls outside indices 0..1 and is dropped with a toast.
        if (pinned != null && pinned != accountState.activeIndex) {
            if (pinned in accountState.accounts.indices) {
                switchAccount(pinned)
            } else {
                onLinkHandled()
                Toast.makeText(context, "此帐号尚未登录", Toast.LENGTH_SHORT).show()
            }
            return@LaunchedEffect
        }
        // Site links with no route path are consumed without navigating.
        if (ChatroomWire.routePath(link, container.sessionStore.apiBase) == null) {
            onLinkHandled()
            return@LaunchedEffect
        }
        // The lookup runs on IO, and the link is consumed whatever the result, before any
        // navigation.
        val dialog = withContext(Dispatchers.IO) { resolveDialogLink(container, link) }
        onLinkHandled()
        if (dialog == null) {
            Toast.makeText(context, "链接不可访问", Toast.LENGTH_SHORT).show()
        } else if (dialog.id != roomJid) {
            // Already viewing that room? Then this is a no-op.
            navController.navigate(Routes.chat(dialog.id, dialog.title, dialog.kind, dialog.peer))
        }
    }

    // ── Chatroom membership ——————————————————————————————————————————————
    // The room is held while its route is shown. The hold is retried across
    // reconnects; a failed join on a still-live session shows an error, and
    // once the user is removed from the room the route is popped.
    val joinErrorState = remember(roomJid, accountToken) { mutableStateOf("") }
    var joinError by joinErrorState
    LaunchedEffect(roomJid, accountToken) {
        val jid = roomJid ?: return@LaunchedEffect
        var destroyed = false
        // Each pass reads the current XMPP session, so a reconnect that replaces the session is
        // picked up.
        while (true) {
            val session = runtime.xmpp()
            if (session != null && session.status.value == XmppStatus.Online) {
                // A result of true means the user was removed and ends the loop. A result of null,
                // while the same session is still online, counts as a failed join and stops with
                // an error. Any other outcome, including null after the session changed or went
                // offline, loops to hold the room again.
                val removed = runtime.chatroomPresence.hold(
                    jid,
                    { session.joinMuc(jid, "").isSuccess },
                    { session.leaveChatroom(jid) },
                    { runtime.awaitChatroomRemoval(session, jid) },
                )
                if (removed == true) {
                    destroyed = session.wasChatroomDestroyed(jid)
                    break
                }
                if (removed == null && runtime.xmpp() === session &&
                    session.status.value == XmppStatus.Online
                ) {
                    joinError = "进入聊天室失败，请返回后重试"
                    return@LaunchedEffect
                }
            } else {
                // Waits for the runtime to come online, then pauses 350 ms so the loop cannot spin
                // if awaitOnline returns at once.
                runtime.awaitOnline(7_000)
                delay(350)
            }
        }
        // Only a destroyed room is forgotten locally; a plain removal keeps its stored data.
        if (destroyed) {
            withContext(Dispatchers.IO) { forgetRoom(container, jid) }
        }
        Toast.makeText(
            context,
            if (destroyed) "聊天室已解散" else "你已离开聊天室",
            Toast.LENGTH_SHORT
        ).show()
        // Pops back to the dialogs list and leaves it on top, since inclusive is false.
        navController.popBackStack("dialogs", inclusive = false)
    }

    // Read during composition; the transition lambdas below capture this value.
    val transitionsDisabled = pageMotionOff()
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        NavHost(
            navController = navController,
            startDestination = start,
            enterTransition = { if (transitionsDisabled) EnterTransition.None else stackEnter(true) },
            exitTransition = { if (transitionsDisabled) ExitTransition.None else stackExit(true) },
            popEnterTransition = { if (transitionsDisabled) EnterTransition.None else stackEnter(false) },
            popExitTransition = { if (transitionsDisabled) ExitTransition.None else stackExit(false) },
        ) {
            // Routes built by a function returning a composable lambda are invoked with this scope
            // and the back stack entry; the others are called through Content inside a with block.
            composable("login") { LoginRoute(container, accountRepo, navController, rosterState)(this, it) }
            composable("login-other") { AppNavLoginEntry(it, container, accountRepo, navController) }
            composable("dialogs") {
                AppNavDialogsContent(container, accountRepo, navController, switchAccount, tokenFn, rosterState, maxAccountsState)(this, it)
            }
            composable("search") { with(SearchEntry(container, navController)) { Content(it) } }
            composable("friend-requests") { with(FriendRequestsEntry(container, tokenFn, navController)) { Content(it) } }
            composable("contacts") {
                with(ContactsRouteContent(navController, container, { tokenFn().orEmpty() }, accountRepo)) { Content(it) }
            }
            composable("add-friend") {
                with(AddFriendRouteContent(accountRepo, container, { tokenFn().orEmpty() }, navController)) { Content(it) }
            }
            composable("new-group") { with(CreateGroupRouteContent(container, navController)) { Content(it) } }
            composable("new-channel") { with(CreateChannelRouteContent(container, navController)) { Content(it) } }
            composable("new-chatroom") { with(ChatroomRouteContent(container, navController)) { Content(it) } }
            composable("settings") {
                SettingsRouteContent(accountRepo, { tokenFn().orEmpty() }, navController, logout, appUpdateState)(this, it)
            }
            composable(
                "settings/{id}",
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) { AccountSubRouteContent(navController, accountRepo, { tokenFn().orEmpty() }, container)(this, it) }
            composable("proxy") { ProxySettingsRouteContent(accountRepo, navController)(this, it) }
            composable("profile") {
                AccountInfoRouteContent(accountRepo, { tokenFn().orEmpty() }, navController, container)(this, it)
            }
            composable("profile-edit") { ProfileEditRoute(accountRepo, { tokenFn().orEmpty() }, navController)(this, it) }
            composable(
                "qr/{title}/{payload}",
                arguments = listOf(
                    navArgument("title") { type = NavType.StringType },
                    navArgument("payload") { type = NavType.StringType },
                ),
            ) { QrRoute(navController)(this, it) }
            // title, kind and peer have defaults, so a chat route may omit them; the default kind
            // of chat keeps roomJid null for ordinary chats.
            composable(
                "chat/{dialogId}?title={title}&kind={kind}&peer={peer}",
                arguments = listOf(
                    navArgument("dialogId") { type = NavType.StringType },
                    navArgument("title") {
                        type = NavType.StringType
                        defaultValue = ""
                    },
                    navArgument("kind") {
                        type = NavType.StringType
                        defaultValue = "chat"
                    },
                    navArgument("peer") {
                        type = NavType.StringType
                        defaultValue = ""
                    },
                ),
            ) {
                // The chat page receives the active room JID (empty for non-rooms) and
                // joinErrorState, which lets it show a failure from the membership effect. It also
                // gets the launcher and pendingCallState needed by beginCall.
                with(
                    ChatEntryContent(
                        container, roomJid.orEmpty(), runtime, joinErrorState, accountToken.orEmpty(),
                        navController, context, callPermissionLauncher, pendingCallState,
                    )
                ) { invoke(it) }
            }
            // Same shape as the chat route, plus avatar and a muted flag that defaults to false.
            composable(
                "chat-info/{dialogId}?title={title}&kind={kind}&peer={peer}&avatar={avatar}&muted={muted}",
                arguments = listOf(
                    navArgument("dialogId") { type = NavType.StringType },
                    navArgument("title") {
                        type = NavType.StringType
                        defaultValue = ""
                    },
                    navArgument("kind") {
                        type = NavType.StringType
                        defaultValue = "chat"
                    },
                    navArgument("peer") {
                        type = NavType.StringType
                        defaultValue = ""
                    },
                    navArgument("avatar") {
                        type = NavType.StringType
                        defaultValue = ""
                    },
                    navArgument("muted") {
                        type = NavType.BoolType
                        defaultValue = false
                    },
                ),
            ) { DialogRouteContent(container, navController, tokenFn)(this, it) }
        }
        // Music mini bar across the top of the pages.
        MusicMiniBar(Modifier.align(Alignment.TopCenter).fillMaxWidth())
        // Declared last in the Box, so it draws above both the NavHost and the mini bar.
        CallOverlay(container.calls)
    }
}

/**
 * Restarts the runtime for the active account and resets the back stack
 * to its dialogs, or to the login screen when no account is active.
 */
internal fun openActiveAccount(container: AppContainer, account: AccountRepository, nav: NavHostController) {
    // The old runtime is stopped and the repository reset from the now-current session before
    // anything restarts. Clearing the stack with popUpTo(0) inclusive means back cannot return to
    // the previous account's pages.
    container.sessionRuntime.stop()
    account.resetFromSession()
    if (container.sessionStore.session != null) {
        container.sessionRuntime.startIfLoggedIn()
        nav.navigate("dialogs") { popUpTo(0) { inclusive = true } }
    } else {
        nav.navigate("login") { popUpTo(0) { inclusive = true } }
    }
}

/**
 * Dismissing the login screen: stays on login when no account is stored,
 * otherwise the first account becomes active again.
 */
internal fun closeLogin(container: AppContainer, nav: NavHostController, account: AccountRepository) {
    // With no stored session, login is shown again on a cleared stack; otherwise slot 0 is made
    // active, whichever slot was active before.
    if (container.sessionStore.session == null) {
        nav.navigate("login") { popUpTo(0) { inclusive = true } }
    } else {
        container.sessionStore.switchTo(0)
        openActiveAccount(container, account, nav)
    }
}

/**
 * Shared call-permission gate: the target is held in [pendingCall] until the permissions
 * prompt resolves (AppNav's launcher then places the call).
 */
internal fun beginCall(
    context: Context,
    container: AppContainer,
    callPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingCall: MutableState<Triple<String, String, Boolean>?>,
    peerJid: String,
    peerLabel: String,
    video: Boolean,
    blocked: Boolean,
) {
    // A blocked peer gets a toast and no permission prompt.
    if (blocked) {
        Toast.makeText(
            context,
            "无法通话",
            Toast.LENGTH_SHORT
        ).show();
        return
    }
    // The resource part and surrounding spaces are dropped, so "alice@host/phone " becomes
    // "alice@host"; a blank result returns silently.
    val jid = peerJid.substringBefore("/").trim()
    if (jid.isBlank()) {
        return
    }
    // needed keeps only permissions not yet granted. A voice call with the microphone allowed
    // gives an empty list and starts at once.
    val needed = buildList {
        add(Manifest.permission.RECORD_AUDIO)
        if (video) {
            add(Manifest.permission.CAMERA)
        }
    }.filter {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }
    if (needed.isEmpty()) {
        MediaPlayerHolder.stop() // music would hold the audio pipeline
        container.calls.start(jid, peerLabel, video)
    } else {
        // The target must be stored before launch, because the launcher callback in AppNav reads
        // and clears it.
        pendingCall.value = Triple(jid, peerLabel, video)
        callPermissionLauncher.launch(needed.toTypedArray())
    }
}

/**
 * Web origin for shared links: the hosted service maps to its web front end,
 * any other server to plain http on the API host.
 */
internal fun shareOriginOf(apiBase: String): String {
    val base = apiBase.trim().trimEnd('/')
    var origin = "https://web.lumen.example"
    if (!base.contains("api.lumen.example") && !base.contains("lumen.example")) {
        val host = base.removePrefix("https://").removePrefix("http://")
            .substringBefore("/")
            .substringBefore(":")
        // When no host can be extracted, the default origin is returned.
        if (!host.isBlank()) {
            origin = "http://$host"
        }
    }
    return origin
}

/**
 * Room creation route; a created room replaces this page with its chat.
 */
@Composable
internal fun CreateRoom(container: AppContainer, navController: NavHostController, kind: String) {
    // Without a session, ownName ends up empty and room creation proceeds with that.
    val session = container.sessionStore.session
    val accountRepo = container.accountRepository
    val xmpp: () -> XmppSession? = { container.sessionRuntime.xmpp() }
    // Display name, falling back to the local part of the JID.
    val ownName = (session?.displayName ?: "").ifBlank {
        (session?.jid ?: "").substringBefore("@")
    }
    CreateRoomScreen(
        kind,
        accountRepo,
        xmpp,
        ownName,
        { navController.popBackStack() },
        { d ->
            navController.popBackStack()
            // The creation page is popped first, so back from the new chat returns to the page
            // that opened creation, not to the form.
            navController.navigate(Routes.chat(d.id, d.title, d.kind, d.peer))
        },
    )
}
