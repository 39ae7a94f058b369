package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import im.qilin.app.i18n.AppLocale
import im.qilin.app.i18n.I18n

/** Settings → 语言: the app languages in declaration order; a tap switches at once. */
@Composable
fun LanguageScreen(onBack: () -> Unit) {
    val locale by I18n.locale.collectAsStateWithLifecycle()
    // Read here, so the title follows a switch made on this page.
    val title = remember(locale) { I18n.t("语言") }
    DeckScaffold(topBar = { DeckTopBar(title, onBack) }, contentPadding = PaddingValues(12.dp)) {
        SideCard {
            AppLocale.entries.forEachIndexed { i, item ->
                Column(Modifier.fillMaxWidth()) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clickable { I18n.setLocale(item) }
                            .padding(vertical = 14.dp)
                    ) {
                        LocaleItem(item, current = locale)
                    }
                    if (i < AppLocale.entries.lastIndex) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(WebColors.rowLine))
                    }
                }
            }
        }
    }
}
