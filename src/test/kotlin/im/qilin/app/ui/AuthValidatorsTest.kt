/*
 * Plain unit tests of AuthValidators.submitProblem and registerPasswordProblem, with no Android
 * runtime. The first argument picks the form, 0 login, 1 register, 2 reset, and each case expects
 * a typed Issue or null when the form may be submitted.
 */
package im.qilin.app.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The login / register form rules that jobs A1, A4 and A5 rest on. */
class AuthValidatorsTest {
    @Test
    fun loginNeedsAWellFormedEmailAndASixDigitCode() {
        assertEquals(AuthValidators.Issue.Key("邮箱格式不正确"),
            AuthValidators.submitProblem(0, "alice@example", "x", "", "123456"))
        assertEquals(AuthValidators.Issue.Key("请填写 6 位验证码"),
            AuthValidators.submitProblem(0, "alice@example.org", "x", "", "12345"))
        // Login takes any non-empty password.
        assertNull(AuthValidators.submitProblem(0, " alice@example.org ", "x", "", "123456"))
    }

    @Test
    fun registerChecksStrengthThenTheRepeat() {
        // WeakPassword lists the missing character kinds, here an uppercase letter and a special
        // character.
        assertEquals(AuthValidators.Issue.WeakPassword(listOf("大写英文", "特殊字符")),
            AuthValidators.submitProblem(1, "a@b.cd", "password1", "password1", "123456"))
        assertEquals(AuthValidators.Issue.Key("两次输入的密码不一致"),
            AuthValidators.submitProblem(1, "a@b.cd", "Passw0rd!", "Passw0rd?", "123456"))
        // Reset (tab 2) checks strength but not the repeat.
        assertNull(AuthValidators.submitProblem(2, "a@b.cd", "Passw0rd!", "", "123456"))
        assertEquals("密码不符合要求，还缺：至少 8 个字符、数字、特殊字符", registerPasswordProblem("Abc"))
    }
}
