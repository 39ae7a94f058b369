/*
 * Shared container of the side screens: a full-width column on a white rounded background, with
 * content inset by contentPadding. By default the inset is 16 dp on the sides and 4 dp top and
 * bottom.
 */
package im.qilin.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** White rounded card of the side screens; cards stacked in a column are 12 dp apart. */
@Composable
fun SideCard(
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters. The first padding puts the 12 dp gap outside the card. clip comes
    // before background so the white is rounded. The last padding insets the content inside the
    // white.
    Column(
        Modifier
            .padding(bottom = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(contentPadding),
        content = content,
    )
}
