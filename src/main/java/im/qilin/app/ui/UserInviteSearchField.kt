/*
 * Wraps a pill search field for use in a Row, binding its text to the shared query state and its
 * focus to the given requester.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal class UserInviteSearchField(
    val focus: FocusRequester,
    val query: MutableState<String>,
) {

@Composable
    fun RowScope.Content() {
        PillSearchField(
            query = query.value,
            onQueryChange = remember { { query.value = it } },
            modifier = Modifier.weight(1f),
            focusRequester = focus,
        )
    }
}
