/*
 * Draws a single-line search input as a 38 dp rounded pill with a magnifier icon. The caller owns
 * the text: it passes `query` in and receives every edit through `onQueryChange`. The placeholder
 * is drawn under the text field only while `query` is empty, so it goes away with the first
 * character typed. A focus requester is attached only when one is given.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Single-line search field in a gray pill with a leading magnifier and a [placeholder] while
 * empty. [focusRequester], when given, lets the caller focus the field.
 */
@Composable
fun PillSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "搜索",
    focusRequester: FocusRequester? = null,
) {
    // The caller's modifier is applied before the fixed height. The 19 dp corner radius is half
    // the 38 dp height, which makes both ends fully round.
    Row(
        modifier
            .height(38.dp)
            .background(WebColors.fill, RoundedCornerShape(19.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description keeps the icon out of accessibility announcements, since it
        // is only decoration.
        Icon(Icons.Outlined.Search, contentDescription = null, tint = WebColors.hint, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        // `weight(1f)` gives this box all the width left after the 18 dp icon and the 8 dp spacer.
        // CenterStart puts the placeholder and the field at the same left-middle spot.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder is composed before the field, so it lies underneath the field's text
            // area.
            if (query.isEmpty()) Text(placeholder, color = WebColors.placeholder, fontSize = 15.sp, maxLines = 1)
            // The field only shows `query`, so typed text appears only once the caller writes the
            // new value back. Without a requester, an empty Modifier is chained in.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                singleLine = true,
                textStyle = TextStyle(color = WebColors.ink, fontSize = 15.sp),
                cursorBrush = SolidColor(WebColors.blue),
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
            )
        }
    }
}
