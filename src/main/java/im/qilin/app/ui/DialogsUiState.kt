/*
 * Immutable screen state for the dialog list; the defaults describe an idle screen with no
 * dialogs, no message and XMPP offline.
 */
package im.qilin.app.ui

import im.qilin.app.data.DialogDto

data class DialogsUiState(
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val dialogs: List<DialogDto> = emptyList(),
    val displayName: String = "",
    val email: String = "",
    val message: String? = null,
    val loggedOut: Boolean = false,
    val xmppOnline: Boolean = false,
)
