package im.qilin.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal class AddFriendSearchFieldContent(
    private val focus: FocusRequester,
    private val query: MutableState<String>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        var changed = changed
        // With bits 0x6 unset, the caller gave no state for rowScope, so the composer is asked:
        // 0x4 means changed, 0x2 means unchanged.
        if (changed and 0x6 == 0) {
            changed = changed or (if (composer.changed(rowScope)) 0x4 else 0x2)
        }
        // Under mask 0x13, 0x12 means rowScope is unchanged. Skipping happens only when the
        // composer also allows it.
        if (changed and 0x13 == 0x12 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1729797245,
                    changed,
                    -1,
                    "im.qilin.app.ui.AddFriendScreen.<anonymous>.<anonymous> (SocialScreens.kt:252)",
                )
            }
            PillSearchField(
                value = addFriendQuery(query),
                onValueChange =
                    run {
                        val value = query
                        // The handler is created once and then reused. It writes through the same
                        // query state object, so new text still lands there.
                        composer.startReplaceGroup(454098281)
                        val remembered = composer.rememberedValue()
                        val companion = Composer.Companion
                        val onValueChange =
                            if (remembered === companion.Empty) {
                                val created = {
                                        it: String ->
                                    setAddFriendQuery(value, it)
                                    Unit
                                }
                                composer.updateRememberedValue(created)
                                created
                            } else {
                                remembered
                            }
                        val result = onValueChange as Function1<String, Unit>
                        composer.endReplaceGroup()
                        result
                    },
                modifier = with(rowScope) { Modifier.weight(1f) },
                focusRequester = focus,
                composer = composer,
                changed = 0x6030,
                i = 0x28,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
