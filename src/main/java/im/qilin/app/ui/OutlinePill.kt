package im.qilin.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-width outlined pill button in [color]. While [loading] it shows [loadingText] (or [text]
 * when that is blank) and ignores taps; a disabled pill is drawn in the disabled grays.
 */
@Composable
fun OutlinePill(
    text: String,
    color: Color,
    onClick: () -> Unit,
    enabled: Boolean = true,
    loading: Boolean = false,
    loadingText: String = "",
    modifier: Modifier = Modifier,
) {
    val active = enabled && !loading
    OutlinedButton(
        onClick = onClick,
        enabled = active,
        modifier = modifier.fillMaxWidth().height(44.dp),
        shape = RoundedCornerShape(22.dp),
        border = BorderStroke(1.dp, if (active) color else WebColors.disabledBorder),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.White,
            contentColor = color,
            disabledContainerColor = Color.White,
            disabledContentColor = WebColors.disabledInk,
        ),
        contentPadding = PaddingValues(horizontal = 16.dp),
    ) {
        Text(
            if (loading) loadingText.ifBlank { text } else text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
