/*
 * This enum lists the three selectable interface languages; fromId maps a stored tag back to an
 * entry and returns simplified Chinese for null or unknown tags.
 */
package im.qilin.app.i18n

/**
 * 界面语言：[id] 为 BCP-47 标签（用于持久化），[nativeLabel] 为选项展示名。
 */
enum class AppLocale(val id: String, val nativeLabel: String) {
    ZhHans("zh-Hans", "简体中文"),
    ZhHant("zh-Hant", "繁體中文"),
    En("en", "English");

    companion object {
        fun fromId(raw: String?): AppLocale = entries.firstOrNull { it.id == raw } ?: ZhHans
    }
}
