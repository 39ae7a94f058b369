/*
 * Leading icon used by SideInfoRow and SideNavRow: a 30 dp rounded square filled with the tint,
 * with the drawable centred on it in white.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** Leading icon of a side-card row: the white drawable [icon] on a rounded square of [tint]. */
@Composable
fun SideIco(icon: Int, tint: Color) {
    // 30 dp square with an 8 dp corner radius; the icon is centred in it.
    Box(
        Modifier
            .size(30.dp)
            .background(tint, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // At 18 dp the icon leaves 6 dp of tint on each side. A null contentDescription leaves the
        // icon out of accessibility, so the row's text carries its meaning.
        Icon(painterResource(icon), contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
    }
}
