package im.qilin.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.i18n.AppLocale

/** One language choice: its native label, bold with a check mark when it is [current]. */
@Composable
fun LocaleItem(item: AppLocale, current: AppLocale) {
    val selected = item == current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            item.nativeLabel,
            color = if (selected) WebColors.green else WebColors.ink,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
        if (selected) {
            Spacer(Modifier.width(8.dp))
            Icon(Icons.Filled.Check, contentDescription = null, tint = WebColors.green, modifier = Modifier.size(18.dp))
        }
    }
}
