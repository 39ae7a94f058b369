package im.qilin.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import im.qilin.app.R
import im.qilin.app.data.DialogList

/** VIP mark after a name: the crown for platinum, the diamond for diamond, nothing otherwise. */
@Composable
internal fun PlanBadge(planKey: String) {
    val icon = when (DialogList.badgePlan(planKey)) {
        "diamond" -> R.drawable.vip_diamond
        "platinum" -> R.drawable.vip_platinum_crown
        else -> return
    }
    Image(painterResource(icon), contentDescription = null, modifier = Modifier.padding(start = 4.dp).size(16.dp))
}
