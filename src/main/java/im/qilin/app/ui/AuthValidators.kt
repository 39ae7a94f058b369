/*
 * Validates the sign-in and registration form fields, with each check returning an Issue (a
 * message key or the list of unmet password conditions) or null when the field passes.
 * submitProblem runs the checks in a fixed order and stops at the first issue, so only one problem
 * is reported at a time. The password strength check applies to every tab except 0, and the repeat
 * check runs only when tab is 1. registerPasswordMissing feeds both passwordProblem and
 * registerPasswordProblem.
 */
package im.qilin.app.ui

/**
 * 注册与登录表单的输入校验。
 */
object AuthValidators {
    /**
     * 校验得到的问题：文案键，或密码强度缺少的条件列表。
     */
    sealed class Issue {
        data class Key(val key: String) : Issue()
        data class WeakPassword(val missing: List<String>) : Issue()
    }

    private val emailRegex = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
    private val codeRegex = Regex("^\\d{6}$")

    /**
     * 校验邮箱（去掉首尾空白后），没有问题时返回 null。
     */
    fun emailProblem(value: String): Issue? {
        val email = value.trim()
        return when {
            email.isEmpty() -> Issue.Key("请填写邮箱")
            !email.matches(emailRegex) -> Issue.Key("邮箱格式不正确")
            else -> null
        }
    }

    /**
     * 校验密码；tab 为 0（登录）时只要求非空，其他情况还检查注册强度。
     */
    fun passwordProblem(value: String, tab: Int): Issue? {
        if (value.isEmpty()) return Issue.Key("请填写密码")
        if (tab == 0) return null
        // A null result means every strength condition is met, so no issue is reported.
        val missing = registerPasswordMissing(value) ?: return null
        return Issue.WeakPassword(missing)
    }

    /**
     * 校验重复输入的密码是否非空且与密码一致。
     */
    fun repeatProblem(value: String, password: String): Issue? {
        return when {
            value.isEmpty() -> Issue.Key("请再次填写密码")
            value != password -> Issue.Key("两次输入的密码不一致")
            else -> null
        }
    }

    /**
     * 校验验证码（去掉首尾空白后）是否为 6 位数字。
     */
    fun codeProblem(value: String): Issue? {
        val code = value.trim()
        return when {
            code.isEmpty() -> Issue.Key("请填写验证码")
            !code.matches(codeRegex) -> Issue.Key("请填写 6 位验证码")
            else -> null
        }
    }

    /**
     * 按顺序校验整个表单，返回第一个问题；全部通过时返回 null。
     */
    fun submitProblem(
        tab: Int,
        email: String,
        password: String,
        repeatPassword: String,
        code: String
    ): Issue? {
        emailProblem(email)?.let { return it }
        passwordProblem(password, tab)?.let { return it }
        if (tab == 1) {
            repeatProblem(repeatPassword, password)?.let { return it }
        }
        // The code is checked on every tab, including 0.
        codeProblem(code)?.let { return it }
        return null
    }
}

/**
 * 列出密码还缺少的注册强度条件；全部满足时返回 null。
 */
fun registerPasswordMissing(password: String): List<String>? {
    val missing = mutableListOf<String>()
    if (password.length < 8) missing.add("至少 8 个字符")
    if (password.none { it.isLowerCase() }) missing.add("小写英文")
    if (password.none { it.isUpperCase() }) missing.add("大写英文")
    if (password.none { it.isDigit() }) missing.add("数字")
    // A password of only letters and digits counts as lacking a special character, so "Abcdefg1"
    // misses only that item.
    if (password.all { it.isLetterOrDigit() }) missing.add("特殊字符")
    // Returns null instead of an empty list, so callers can use ?: to treat a strong password as
    // no problem.
    return missing.ifEmpty { null }
}

/**
 * 注册页的密码强度校验，返回提示文字；密码满足要求时返回 null。
 */
fun registerPasswordProblem(password: String): String? {
    val missing = registerPasswordMissing(password) ?: return null
    return "密码不符合要求，还缺：${missing.joinToString("、")}"
}
