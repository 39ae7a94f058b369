package im.qilin.app.ui

/**
 * The pages of the security screen.
 */
internal enum class SecurityPage {
    Home,
    Blacklist,
    TwoFa
}
