package im.qilin.app.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.sp
import im.qilin.app.data.AccountRepository
import im.qilin.app.data.DirectoryHit
import im.qilin.xmpp.XmppSession
import kotlinx.coroutines.CoroutineScope

internal class AddFriendButtonContent(
    private val hit: DirectoryHit,
    private val scope: CoroutineScope,
    private val repo: AccountRepository,
    private val xmpp: () -> XmppSession?,
    private val onFriendsChanged: () -> Unit,
    private val context: Context,
    private val busyJid: MutableState<String>,
    private val hits: MutableState<List<DirectoryHit>>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Skip only when the flags report no change (0x2 under mask 0x3) and the composer permits
        // skipping.
        if ((changed and 0x3) == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -774111702,
                    changed,
                    -1,
                    "im.qilin.app.ui.AddFriendScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SocialScreens.kt:285)",
                )
            }
            // The friend check comes before pending, so a hit that is both shows only the friend
            // label.
            if (hit.friend) {
                composer.startReplaceGroup(-1937129165)
                Text(
                    text = "已是好友",
                    color = WebColors.hint,
                    fontSize = 13.sp,
                    composer = composer,
                    changed = 0xD86,
                    i = 0,
                )
                composer.endReplaceGroup()
            } else {
                if (hit.pending) {
                    composer.startReplaceGroup(-1937031918)
                    Text(
                        text = "已发送申请",
                        color = WebColors.hint,
                        fontSize = 13.sp,
                        composer = composer,
                        changed = 0xD86,
                        i = 0,
                    )
                    composer.endReplaceGroup()
                } else {
                    // Each branch has its own replace-group key. Switching between friend, pending
                    // and addable replaces that part of the UI instead of reusing its slots.
                    composer.startReplaceGroup(630255058)
                    val green = WebColors.green
                    val green2 = WebColors.green
                    val scope = scope
                    val repo = repo
                    val xmpp = xmpp
                    val onFriendsChanged = onFriendsChanged
                    val context = context
                    val hit = hit
                    composer.startReplaceGroup(630260777)
                    // The add handler is rebuilt whenever any captured value changes, so a click
                    // never calls requestAddFriend with an old hit, session or callback.
                    val invalid =
                        composer.changedInstance(scope) or
                            composer.changedInstance(repo) or
                            composer.changed(xmpp) or
                            composer.changed(onFriendsChanged) or
                            composer.changedInstance(context) or
                            composer.changed(hit)
                    val remembered = composer.rememberedValue()
                    val companion = Composer.Companion
                    val onAddValue =
                        if (invalid || remembered === companion.Empty) {
                            val created = {
                                    requestAddFriend(
                                        scope,
                                        busyJid,
                                        xmpp,
                                        onFriendsChanged,
                                        context,
                                        repo,
                                        hits,
                                        hit,
                                    )
                                    Unit
                                }
                            composer.updateRememberedValue(created)
                            created
                        } else {
                            remembered
                        }
                    val onAdd = onAddValue as Function0<Unit>
                    composer.endReplaceGroup()
                    // While any add is in flight (busyJid non-empty), every add button is
                    // disabled. Only the row whose jid equals busyJid shows the busy text.
                    SmallPill(
                        text = "加为好友",
                        background = green,
                        textColor = green2,
                        onClick = onAdd,
                        enabled = addFriendBusyJid(busyJid).isEmpty(),
                        busy = addFriendBusyJid(busyJid) == hit.jid,
                        busyText = "发送中…",
                        composer = composer,
                        changed = 0x1801B6,
                        i = 0,
                    )
                    composer.endReplaceGroup()
                }
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
