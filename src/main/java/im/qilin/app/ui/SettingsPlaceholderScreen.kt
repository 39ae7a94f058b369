/*
 * Fallback settings page that uses the id as its title, with a back action, and shows the
 * placeholder message after a 48 dp gap.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Page for a settings entry that has no screen (an unknown id): "<id>功能即将推出". */
@Composable
fun SettingsPlaceholderScreen(id: String, onBack: () -> Unit) {
    // leading = onBack puts the back action in the top bar beside the id.
    DeckScaffold(topBar = { DeckTopBar(id, leading = onBack) }) {
        Spacer(Modifier.height(48.dp))
        SettingsPlaceholderText(id)
    }
}
