package im.qilin.app.ui

/**
 * Private, so this enum is visible only inside this file.
 */
private enum class SecurityPage {
    Home,
    Blacklist,
    TwoFa
}
