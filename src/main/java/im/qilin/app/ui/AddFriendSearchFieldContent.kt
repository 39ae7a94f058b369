/*
 * Wraps PillSearchField for the add-friend search. It reads the text through getAddFriendQuery and
 * writes edits back through setAddFriendFirstText.
 */
package im.qilin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal class AddFriendSearchFieldContent(
    private val focus: FocusRequester,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        PillSearchField(
            query = getAddFriendQuery(query),
            // The handler writes through the same query state object, so new text lands there.
            onQueryChange = { setAddFriendFirstText(query, it) },
            modifier = with(rowScope) { Modifier.weight(1f) },
            focusRequester = focus,
        )
    }
}
