/*
 * Wraps the Material 3 Switch with fixed colours and passes checked, enabled and the change
 * callback through unchanged.
 */
package im.qilin.app.ui

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Switch in the web palette: green track when on, light gray when off. */
@Composable
fun WebSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    // Each border colour equals its track colour, so no separate outline shows; the thumb stays
    // white in both states.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = WebColors.green,
            checkedBorderColor = WebColors.green,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = WebColors.disabledBorder,
            uncheckedBorderColor = WebColors.disabledBorder,
        ),
    )
}
