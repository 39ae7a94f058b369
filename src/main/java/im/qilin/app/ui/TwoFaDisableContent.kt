package im.qilin.app.ui

import androidx.compose.runtime.Composable

class TwoFaDisableContent(
    private val text0: String,
    private val onText0Change: (String) -> Unit,
    private val text1: String,
    private val onText1Change: (String) -> Unit,
    private val text2: String,
    private val onText2Change: (String) -> Unit,
    private val text3: String,
    private val onText3Change: (String) -> Unit,
    private val flag0: Boolean,
    private val flag1: Boolean,
    private val onCancel: () -> Unit,
    private val onConfirm: () -> Unit,
    private val number0: Int,
    private val number1: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments pass through in declaration order. The four text/callback pairs share the same
        // types, so swapping two of them would still compile.
        securityScreenBody(text0, onText0Change, text1, onText1Change, text2, onText2Change, text3, onText3Change, flag0, flag1, onCancel, onConfirm, number0, number1)
    }

}
