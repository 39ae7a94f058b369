/*
 * Composable that passes every argument unchanged, by name, to messageMenusContent and returns its
 * Unit result. It adds no state or logic, so the flags, texts, counts and callbacks mean whatever
 * messageMenusContent makes of them.
 */
package im.qilin.app.ui

import androidx.compose.runtime.Composable

@Composable
internal fun RestartMessageMenu(
    text1: String,
    text2: String,
    flag1: Boolean,
    text3: String,
    text4: String,
    flag2: Boolean,
    text5: String,
    flag3: Boolean,
    onClick: () -> Unit,
    onChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    count1: Int,
    count2: Int,
    count3: Int
): Unit = messageMenusContent(
    text1 = text1,
    text2 = text2,
    flag1 = flag1,
    text3 = text3,
    text4 = text4,
    flag2 = flag2,
    text5 = text5,
    flag3 = flag3,
    onClick = onClick,
    onChange = onChange,
    onDismiss = onDismiss,
    onConfirm = onConfirm,
    count1 = count1,
    count2 = count2,
    count3 = count3
)
