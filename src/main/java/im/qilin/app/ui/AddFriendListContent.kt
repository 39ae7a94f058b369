package im.qilin.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import im.qilin.app.data.AccountParsers
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.DirectoryHit
import im.qilin.xmpp.XmppSession
import kotlinx.coroutines.CoroutineScope

internal class AddFriendListContent(
    private val hits: MutableState<List<DirectoryHit>>,
    private val token: String,
    private val onOpenFriend: (DirectoryHit) -> Unit,
    private val scope: CoroutineScope,
    private val repo: AccountRepository,
    private val xmpp: () -> XmppSession?,
    private val onFriendsChanged: () -> Unit,
    private val context: Context,
    private val busyJid: MutableState<String>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        var changed = changed
        // Skip only when the flags report no change and the composer permits skipping.
        if (changed and 0x11 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1180071003,
                    changed,
                    -1,
                    "im.qilin.app.ui.AddFriendScreen.<anonymous>.<anonymous> (SocialScreens.kt:270)",
                )
            }
            val addFriendHits = addFriendHits(hits)
            val token = token
            val onOpenFriend = onOpenFriend
            val scope = scope
            val repo = repo
            val xmpp = xmpp
            val onFriendsChanged = onFriendsChanged
            val context = context
            val busyJid = busyJid
            val hits = hits
            // Rows follow the hit list order. The index is used only to find the last row.
            for ((index, entry) in addFriendHits.withIndex()) {
                val item = entry
                val title = item.displayName
                val subtitle = AccountParsers.hitSubtitle(item)
                val jid = item.jid
                val planKey = item.planKey
                val showDivider = index == addFriendHits.lastIndex
                composer.startReplaceGroup(454129754)
                // Only rows for existing friends get a click, which opens that friend. Other rows
                // get a null onClick.
                val onClick =
                    if (item.friend) {
                        composer.startReplaceGroup(1971175183)
                        val onOpenFriend = onOpenFriend
                        // Rebuilt when the callback or the item changes, so a click never opens a
                        // hit from an earlier composition.
                        val invalid = composer.changed(onOpenFriend) or composer.changed(item)
                        val remembered = composer.rememberedValue()
                        val companion = Composer.Companion
                        val onClickValue =
                            if (invalid || remembered === companion.Empty) {
                                val created = { onOpenFriend(item) }
                                composer.updateRememberedValue(created)
                                created
                            } else {
                                remembered
                            }
                        val result = onClickValue as Function0<Unit>
                        composer.endReplaceGroup()
                        result
                    } else {
                        null
                    }
                composer.endReplaceGroup()
                // The trailing action is remembered under a fixed key inside this row and is given
                // this item. Each row's button therefore acts on its own hit while sharing busyJid
                // and hits with the other rows.
                CardDialogRow(
                    title = title,
                    sub = subtitle,
                    kindXmpp = jid,
                    initial = planKey,
                    mute = true,
                    showDivider = showDivider,
                    color = token,
                    onClick = onClick,
                    trailingAction =
                        rememberComposableLambda(
                            -774111702,
                            true,
                            AddFriendButtonContent(
                                hit = item,
                                scope = scope,
                                repo = repo,
                                xmpp = xmpp,
                                onFriendsChanged = onFriendsChanged,
                                context = context,
                                busyJid = busyJid,
                                hits = hits,
                            ),
                            composer,
                            0x36,
                        ) as Function2<Composer, Int, Unit>,
                    composer = composer,
                    changed = 0x30000,
                    i = 0x180,
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
