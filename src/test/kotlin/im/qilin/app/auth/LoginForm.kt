/*
 * Drives the login page by position and by text. Fields are indexed in screen order among the
 * nodes that accept text. Codes are read from the dev-mode message. logIn chains email, password,
 * a fresh code and 登录, then waits for the dialogs title. totpNow computes the current six-digit
 * TOTP from a base32 secret, for tests that turn on two-step login.
 */
package im.qilin.app.auth

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import im.qilin.app.Servers
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The login page as a user drives it: its text fields in screen order, the send link, the dev code. */
@OptIn(ExperimentalTestApi::class)
class LoginForm(private val compose: ComposeTestRule) {
    /**
     * Indexes follow the tab on screen; on the login tab, 0 is email, 1 is password and 2 is the
     * code.
     */
    fun field(i: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[i]

    /**
     * Clears the field first so the new text replaces the old instead of being appended.
     */
    fun type(i: Int, text: String) = field(i).run { performTextClearance(); performTextInput(text) }

    /** Taps 发送验证码 and reads the code the server's dev mode puts in the message. */
    fun sendCode(): String {
        compose.onNodeWithText("发送验证码").performScrollTo().performClick()
        return shownCode()
    }

    /** The code in the "code sent" message, once it shows. */
    fun shownCode(): String {
        compose.waitUntilExactlyOneExists(hasText("开发码", substring = true), 15_000)
        val text = compose.onNode(hasText("开发码", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString()
        // Takes the first run of six digits in the message as the code; the !! throws if there is
        // none.
        return Regex("\\d{6}").find(text)!!.value
    }

    /** The form's go button (the tab of the same name comes first). */
    fun go(label: String) = compose.onAllNodesWithText(label).run { if (fetchSemanticsNodes().size > 1) get(1) else get(0) }.performScrollTo().performClick()

    /** Login tab: email, password, a fresh email code, 登录; waits for the dialogs list. */
    fun logIn(email: String, password: String = Servers.PASSWORD) {
        type(0, email); type(1, password); type(2, sendCode())
        go("登录")
        waitForDialogs()
    }

    /**
     * Either title counts, because 连接中… shows until the session is online.
     */
    fun waitForDialogs() = compose.waitUntilAtLeastOneExists(hasText("麒麟") or hasText("连接中…"), 20_000)
}

/** RFC 6238 code of a base32 [secret], as an authenticator app computes it now. */
fun totpNow(secret: String): String {
    val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    val out = java.io.ByteArrayOutputStream(); var buf = 0; var bits = 0
    // Characters outside the alphabet, such as '=' padding and spaces, are dropped.
    for (c in secret.uppercase().filter { it in alphabet }) {
        buf = (buf shl 5) or alphabet.indexOf(c); bits += 5
        // Each character adds 5 bits, and once 8 or more are buffered the top 8 are written out.
        // For example, two characters give 10 bits: one byte goes out and 2 bits wait. and 0xff
        // masks off the older bits.
        if (bits >= 8) { out.write((buf shr (bits - 8)) and 0xff); bits -= 8 }
    }
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(out.toByteArray(), "HmacSHA1")) }
    // The counter is the number of 30-second steps since the epoch, as 8 big-endian bytes.
    val h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000).array())
    // The low 4 bits of the last byte give offset o. The 4 bytes from o, with the top bit cleared,
    // form the number v.
    val o = h[h.size - 1].toInt() and 0xf
    val v = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
        ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
    // Keeps the last six decimal digits, zero-padded; 1234567 gives 234567.
    return "%06d".format(v % 1_000_000)
}
