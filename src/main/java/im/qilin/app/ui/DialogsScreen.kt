/*
 * Builds the home dialog list from DialogsViewModel state collected with lifecycle awareness,
 * wrapped in a modal drawer whose content comes from DrawerSheetContent. On entering composition
 * it asks the view model to reload cached dialogs, and it shows any pending message once as a
 * toast. Rows are deduplicated by id and handed to a LazyColumn whose item, key and content-type
 * helpers index into that same list. An empty list shows a spinner while loading or refreshing and
 * a placeholder text otherwise.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import im.qilin.app.R
import im.qilin.app.data.AccountSession
import im.qilin.app.data.DialogDto
import im.qilin.app.data.PeerNames
import im.qilin.xmpp.PeerPresence
import kotlinx.coroutines.launch

/**
 * The dialog list, the app's home page: a top bar with the drawer button, the title (or the
 * connecting hint while XMPP is offline) and search; the list of dialogs below; the side drawer
 * with the profile, the accounts and the menu. [onOpenMenu] runs each time the drawer is opened.
 */
@Composable
fun DialogsScreen(
    viewModel: DialogsViewModel,
    presence: Map<String, PeerPresence>,
    onOpenMenu: () -> Unit,
    onSearch: () -> Unit,
    onOpenContacts: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenProfile: () -> Unit,
    onAddFriend: () -> Unit,
    onOpenChat: (DialogDto) -> Unit,
    accounts: List<AccountSession>,
    activeIndex: Int,
    maxAccounts: Int,
    onSwitchAccount: (Int) -> Unit,
    onLoginOtherAccount: () -> Unit,
    peerNames: PeerNames,
    avatar: String,
    avatarToken: String?,
) {
    // The State holder is kept as well as the delegated value, because DrawerSheetContent takes
    // the holder rather than a snapshot of the state.
    val stateHolder = viewModel.state.collectAsStateWithLifecycle()
    val state by stateHolder
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // This scope is tied to the composition and is used to open the drawer; its jobs are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Back from a chat the list comes into composition again; the store now holds that chat as read.
    LaunchedEffect(Unit) { viewModel.reloadCached() }
    // A one-shot message from the view model is shown once, then cleared.
    LaunchedEffect(state.message) {
        // A null message ends the effect early. Because the effect is keyed on the message,
        // clearing it to null restarts the effect, which then returns here.
        val msg = state.message ?: return@LaunchedEffect
        showToast(context, msg)
        viewModel.consumeMessage()
    }
    // avatarToken is turned into an empty string here, so the sheet never receives null.
    val sheet = DrawerSheetContent(
        accounts, activeIndex, scope, drawerState, onOpenProfile, onAddFriend, onOpenContacts,
        stateHolder, onOpenChat, onOpenSettings, maxAccounts, onSwitchAccount, onLoginOtherAccount,
        avatar, avatarToken.orEmpty(),
    )
    // The drawer's content slot invokes the sheet callable with ModalDrawerSheet's ColumnScope as
    // its receiver.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = { ModalDrawerSheet(drawerContainerColor = Color.White) { sheet(this) } },
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Color.White)
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onOpenMenu runs before the open animation is launched, on every tap of the
                // button.
                IconButton(onClick = {
                    onOpenMenu()
                    scope.launch { openDrawer(drawerState) }
                }) {
                    Icon(Icons.Filled.Menu, contentDescription = "菜单", tint = WebColors.ink)
                }
                // The title doubles as the connection status: it shows the fixed title only while
                // xmppOnline is true, and the connecting hint otherwise.
                Text(
                    if (state.xmppOnline) "麒麟" else "连接中…",
                    modifier = Modifier.weight(1f),
                    color = WebColors.ink,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                )
                DeckIconButton(R.drawable.ic_nav_search, "搜索", onSearch)
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(WebColors.line)
            )
            // Ids are unique keys for the lazy list, so a repeated row is shown once.
            val rows = remember(state.dialogs) { state.dialogs.distinctBy { it.id } }
            val listState = rememberLazyListState()
            Box(Modifier.fillMaxSize()) {
                LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    val item = DialogItemContent(rows, presence, peerNames, onOpenChat)
                    // Each row gets a stable key from its id and a content type from its kind.
                    // This lets the lazy list keep item state and scroll position by key and reuse
                    // layouts between rows of the same kind.
                    items(
                        count = rows.size,
                        key = KeyAtIndex({ it.id }, rows),
                        contentType = ContentTypeAtIndex({ it.kind }, rows),
                    ) { i -> item(this, i) }
                }
                // The spinner and placeholder appear only over an empty list, so a non-empty list
                // shows no loading indicator here even while refreshing.
                if (rows.isEmpty()) {
                    if (state.loading || state.refreshing) {
                        CircularProgressIndicator(Modifier.align(Alignment.Center).size(32.dp), color = WebColors.green)
                    } else {
                        Text("暂无会话", Modifier.align(Alignment.Center), color = WebColors.hint, fontSize = 15.sp)
                    }
                }
            }
        }
    }
}
