/*
 * Compose test helpers shared by the dialog, search and friend tests, written as extensions on
 * ComposeTestRule. Each helper first waits up to NET for its target to exist and then acts, so
 * callers never have to poll. unique gives test users distinct names.
 */
package im.qilin.app.dialogs

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput

/** Steps a user takes on the dialog list and the pages it leads to; network results get generous waits. */
@OptIn(ExperimentalTestApi::class)
internal object Ui {
    /**
     * Milliseconds, so 20 seconds for anything that waits on the server.
     */
    const val NET = 20_000L

    /**
     * Matches substrings, so a preview that only contains the text is enough.
     */
    fun ComposeTestRule.waitText(text: String, ms: Long = NET) =
        waitUntilAtLeastOneExists(hasText(text, substring = true), ms)

    /**
     * Clicks the first node showing [text]. A clickable row is clicked through its click action, so a row
     * of a drawer still sliding in (or below Robolectric's small 320x470 px screen) is hit all the same.
     */
    fun ComposeTestRule.click(text: String) {
        waitUntilAtLeastOneExists(hasText(text), NET)
        val node = onAllNodesWithText(text).onFirst()
        // A node without its own OnClick action gets a touch click at its bounds instead.
        if (SemanticsActions.OnClick in node.fetchSemanticsNode().config) node.performSemanticsAction(SemanticsActions.OnClick)
        else node.performClick()
    }

    /** Clicks the last node showing [text] (below a search field that holds the same text). */
    fun ComposeTestRule.clickLast(text: String) {
        // At least two matches are needed: the field plus one result.
        waitUntil(NET) { onAllNodesWithText(text).fetchSemanticsNodes().size >= 2 }
        onAllNodesWithText(text).onLast().performClick()
    }

    fun ComposeTestRule.clickIcon(label: String) {
        waitUntilAtLeastOneExists(hasContentDescription(label), NET)
        // onNodeWithContentDescription expects exactly one match, so two icons with the same label
        // fail here.
        onNodeWithContentDescription(label).performClick()
    }

    /** Types into the page's one text field (the search pills). */
    fun ComposeTestRule.typeSearch(text: String) {
        waitUntilAtLeastOneExists(hasSetTextAction(), NET)
        // onNode expects a single match, so a page with two text fields fails here.
        onNode(hasSetTextAction()).performTextInput(text)
    }

    /** A name no other test's user has. */
    fun unique(prefix: String) = prefix + (System.nanoTime() % 100_000_000)
}
