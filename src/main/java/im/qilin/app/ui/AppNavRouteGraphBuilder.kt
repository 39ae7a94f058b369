/*
 * Packages the navigation graph setup as a function object. The class holds the shared services,
 * navigation callbacks, screen and selection state, session runtime, pending key, context and
 * permission launcher. When it is invoked with a NavGraphBuilder, it passes all of them unchanged
 * to appNavRouteGraph, with the builder last.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import im.qilin.app.AppContainer
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.SessionRuntime
import im.qilin.xmpp.XmppSession

/**
 * Because it implements (NavGraphBuilder) -> Unit, an instance can be passed wherever a graph
 * builder lambda is expected.
 */
private class AppNavRouteGraphBuilder(
    val container: AppContainer,
    val repository: AccountRepository,
    val navController: NavHostController,
    val navState: State<NavBackStackEntry?>,
    val onNavigate: (String) -> Unit,
    val onBack: () -> Unit,
    val currentState: State<AppScreen>,
    val onSelect: (AppScreen) -> Unit,
    val selectedState: MutableState<ChatItem?>,
    val accountKey: String?,
    val runtime: SessionRuntime,
    val runtimeState: MutableState<XmppSession?>,
    val pendingKey: String?,
    val context: Context,
    val launcher: ManagedActivityResultLauncher<String, Boolean>,
    val launcherState: MutableState<(Boolean) -> Unit>,
) : (NavGraphBuilder) -> Unit {
    /**
     * The arguments are positional, so their order must match appNavRouteGraph's parameter list
     * exactly.
     */
    override fun invoke(builder: NavGraphBuilder) =
        appNavRouteGraph(
            container,
            repository,
            navController,
            navState,
            onNavigate,
            onBack,
            currentState,
            onSelect,
            selectedState,
            accountKey,
            runtime,
            runtimeState,
            pendingKey,
            context,
            launcher,
            launcherState,
            builder,
        )
}
