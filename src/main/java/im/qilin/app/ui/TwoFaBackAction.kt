package im.qilin.app.ui

import androidx.compose.runtime.MutableState

class TwoFaBackAction(
    private val onDone: () -> Unit,
    private val state0: MutableState<*>,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
    private val state8: MutableState<*>,
    private val state9: MutableState<*>,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // All ten states are MutableState<*>, so the compiler cannot catch a reordering here.
        // Their order must match twoFaScreenBack's parameters. The result is returned as is.
        return twoFaScreenBack(onDone, state0, state1, state2, state3, state4, state5, state6, state7, state8, state9)
    }

}
