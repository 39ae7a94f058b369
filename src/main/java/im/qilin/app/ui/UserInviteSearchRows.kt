/*
 * Lists invite search results as card rows, each showing either a member label or a send-invite
 * pill. busyJid allows one invite at a time: a click stores that person's jid, which disables
 * every pill and marks the clicked one busy. If the status reported back is "member", the jid is
 * added to members and the row switches to the label.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import im.qilin.app.data.ChatRepository

internal class UserInviteSearchRows(
    val rows: MutableState<List<ChatRepository.InvitePerson>>,
    val memberLabel: String,
    val onInviteUser: (ChatRepository.InvitePerson, (String) -> Unit) -> Unit,
    val members: MutableState<Set<String>>,
    val busyJid: MutableState<String>,
) {

@Composable
    fun ColumnScope.Content() {
        rows.value.forEachIndexed { index, p ->
            val sub = if (p.publicId.isNotBlank()) "@${p.publicId}" else if (p.numId.isNotBlank()) "麒麟号 ${p.numId}" else p.email
            CardDialogRow(
                name = p.name,
                sub = sub,
                seed = p.jid,
                planKey = p.planKey,
                last = index == rows.value.lastIndex,
            ) {
                                // Jids already in members get a plain label with no action, so
                                // they cannot be invited again.
                                if (members.value.contains(p.jid)) {
                                    Text(
                                        memberLabel,
                                        color = WebColors.hint,
                                        fontSize = 13.sp
                                    )
                                } else {
                                    val g = WebColors.green
                                    SmallPill(
                                        label = "发送邀请",
                                        ringColor = g,
                                        textColor = g,
                                        onClick = remember(p, onInviteUser) {
                                            {
                                                // An empty busyJid means no invite is pending, so a
                                                // second click that lands before recomposition
                                                // disables the pill is ignored.
                                                if (busyJid.value.isEmpty()) {
                                                    busyJid.value = p.jid
                                                    // The callback clears busyJid whatever status comes
                                                    // back, so the pills are enabled again.
                                                    onInviteUser(p) { st ->
                                                        busyJid.value = ""
                                                        if (st == "member") members.value = members.value + p.jid
                                                    }
                                                }
                                            }
                                        },
                                        enabled = busyJid.value.isEmpty(),
                                        busy = busyJid.value == p.jid,
                                        busyLabel = "发送中…",
                                    )
                                }
            }
        }
    }
}
