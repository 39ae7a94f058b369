/*
 * Creates the feedback page's state and hands it to FeedbackScreenColumn, which renders inside a
 * padded card. The profile flow, message text and busy flag are remembered here, so they survive
 * recomposition and are shared with the column's content.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import im.qilin.app.data.AccountRepository

/** 给我们留言 (settings/feedback): the signed-in user, a 2000-character message and 提交. */
@Composable
fun FeedbackScreen(repo: AccountRepository, token: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val profile = repo.profile.collectAsState()
    val text = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    DeckScaffold(
        topBar = { DeckTopBar("给我们留言", leading = onBack) },
        contentPadding = PaddingValues(12.dp),
    ) {
        SideCard(contentPadding = PaddingValues(16.dp)) {
            // FeedbackScreenColumn returns a callable, which is invoked here with the card's scope
            // as its receiver.
            FeedbackScreenColumn(scope, repo, context, token, profile, text, busy)(this)
        }
    }
}
