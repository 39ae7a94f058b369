/*
 * Shows the invite picker's check mark for one person, ticked when their JID is in the selected
 * set.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import im.qilin.app.data.ChatRepository

@Composable
internal fun InvitePickerCheck(
    person: ChatRepository.InvitePerson,
    selected: MutableState<Set<String>>,
) {
    val jidSet = selected.value
    val checked = jidSet.contains(person.jid)
    InviteCheck(checked)
}
