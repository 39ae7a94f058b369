package im.qilin.app.ui

import androidx.compose.runtime.State

/** The current press handler of the input bar, read from its remembered state. */
internal fun enterViewBarPress(press: State<() -> Unit>): () -> Unit = press.value
