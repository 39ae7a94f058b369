/*
 * Runs a key backup round trip on the 密钥备份 page, with a temp file answering the system document
 * picker's requests. The download action first writes the file. The file is then offered back
 * twice: with a wrong passphrase, which must fail with its toast, and with the right one, which
 * must restore the keys. [pick] answers exactly one pending request, so it is called after every
 * action that opens the picker.
 */
package im.qilin.app.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.rooms.Ui.tap
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** 密钥备份: export an encrypted key file, then restore from it (ST9, ST10). */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE)
class KeysBackupTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun keysAreExportedToAFileAndRestoredWithTheSamePassphrase() {
        // Only the scenario is kept; [pick] reaches the activity through it.
        val (s, _) = compose.openSettings()
        // The backup is written into this file and read back from it through its file Uri.
        val file = File.createTempFile("qilin-keys", ".json")
        /** Answers the system's document picker the app opened with [file]. */
        fun pick() {
            // Polls with peek, which leaves the request pending, until the app has launched the
            // picker. onActivity runs its block on the activity's thread and returns afterwards,
            // so the flag is set by the time it is read.
            compose.waitUntil(15_000) { var asked = false; s.onActivity { asked = shadowOf(it).peekNextStartedActivityForResult() != null }; asked }
            s.onActivity { a ->
                val ask = shadowOf(a).nextStartedActivityForResult
                // Consumes the request and answers it with RESULT_OK and the file's Uri, whether
                // the app asked to create or to open a document.
                shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
        }
        // hasClickAction singles out the actionable node among any that share this text.
        val download = hasText("下载加密备份") and hasClickAction()
        s.use {
            compose.tap("密钥备份")
            compose.waitUntilExactlyOneExists(download, 15_000)
            // An empty passphrase is the harmless mistake: neither action can start.
            compose.onNode(download).assertIsNotEnabled()
            compose.onNodeWithText("选择备份文件").assertIsNotEnabled()
            // The only editable node on the page is the passphrase field.
            compose.onNode(hasSetTextAction()).performTextInput("backup-pass")
            compose.onNode(download).tap()
            pick()
            compose.waitToast("已下载加密备份")
            // A salt key in the written JSON shows that the export actually wrote the file.
            assertTrue(file.readText().contains("\"salt\""))

            // performTextReplacement drops the old passphrase before entering the new one.
            compose.onNode(hasSetTextAction()).performTextReplacement("wrong-pass")
            compose.tap("选择备份文件")
            pick()
            compose.waitToast("备份口令不对，或文件不是麒麟备份")

            compose.onNode(hasSetTextAction()).performTextReplacement("backup-pass")
            compose.tap("选择备份文件")
            pick()
            compose.waitToast("密钥已从备份恢复")
            // After a restore, the chosen file's name is shown on the page.
            compose.onNodeWithText(file.name).assertExists()
        }
    }
}
