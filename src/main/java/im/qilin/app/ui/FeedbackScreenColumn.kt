/*
 * Shows a feedback form inside the caller's column: an identity header from the profile, a
 * multi-line message field, a character counter and a submit button. The field text and the busy
 * flag are MutableState owned by the caller. This class reads and writes them, and the submit job
 * later resets them. Submitting trims the text, sets busy and launches FeedbackSubmitJob on the
 * given scope. While busy is true, the field is disabled and the button shows its loading text.
 */
package im.qilin.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qilin.app.data.AccountProfile
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds only references to the shared state, so each composition reads the values current at that
 * moment.
 */
internal class FeedbackScreenColumn(
    private val scope: CoroutineScope,
    private val repo: AccountRepository,
    private val context: Context,
    private val token: String,
    private val profile: State<AccountProfile>,
    private val text: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scopeColumn: ColumnScope) {
        // 用户身份
        Row(
            Modifier
                .padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            QilinAvatar(
                profile.value.displayName,
                profile.value.jid,
                profile.value.avatar,
                token = token
            )
            Spacer(Modifier.width(12.dp))
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = profile.value.displayName.ifBlank { "未命名" },
                    color = Color(0xFF1C2430), fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                Text(
                    text = profile.value.email,
                    color = Color(0xFF8A929D), fontSize = 13.sp,
                )
            }
        }

        Spacer(Modifier.height(24.dp))

        LinedField(
            label = "留言内容",
            value = text.value,
            onValueChange = { text.value = it.take(2000) },
            placeholder = "说说你的想法或遇到的问题…",
            singleLine = false,
            minLines = 6,
            enabled = !busy.value,
        )
        Text(
            text = "${text.value.trim().length}/2000",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            color = WebColors.disabledInk,
            fontSize = 12.sp,
            textAlign = TextAlign.End,
        )

        Spacer(modifier = Modifier.height(24.dp))

        OutlinePill(
            "提交",
            WebColors.green,
            fun() {
                val body = text.value.trim()
                // Blank text and taps during a running submission are ignored. Busy is set before
                // launching, so a second tap already sees it as true.
                if (body.isEmpty() || busy.value) return
                busy.value = true
                scope.launch {
                    FeedbackSubmitJob(context, repo, body, busy, text)()
                }
            },
            enabled = text.value.isNotBlank(),
            loading = busy.value,
            loadingText = "提交中…"
        )
    }
}
