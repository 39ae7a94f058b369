package im.qilin.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** Clickable with an accessibility [role] and [contentDescription] announced for the element. */
internal fun Modifier.qilinClickable(role: Role, contentDescription: String, onClick: () -> Unit): Modifier =
    semantics { this.contentDescription = contentDescription }
        .clickable(role = role, onClick = onClick)
