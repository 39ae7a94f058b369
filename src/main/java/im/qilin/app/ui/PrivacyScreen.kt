/*
 * Shows the privacy terms on a scaffold with a back-enabled top bar and 12 dp padding around one
 * card holding the fixed policy text in ink colour.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** 隐私条款 (settings/privacy): the static policy text in one white card. */
@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    DeckScaffold(
        topBar = { DeckTopBar("隐私条款", leading = onBack) },
        contentPadding = PaddingValues(12.dp),
    ) {
        SideCard(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)) {
            PrivacyBlockContent(WebColors.ink)
        }
    }
}
