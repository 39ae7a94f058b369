/*
 * This file provides string translation keyed by the simplified Chinese source text, a locale held
 * in a StateFlow for interface observation, and persistence of that choice in SharedPreferences.
 * init must run first for the saved choice to load and for setLocale to persist; before that, t
 * uses simplified Chinese.
 */
package im.qilin.app.i18n

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 轻量 i18n —— 简体 / 繁体 / 英文三语：
 *
 *  - `t(source, params)` 以简体字符串作 key，非简体目录查译文，缺条目回落简体原文。
 *  - `{placeholder}` 参数内插。
 *  - 语言偏好存于 SharedPreferences，并通过 [StateFlow] 暴露供界面订阅。
 */
object I18n {

    const val PREFS = "qilin_i18n"
    const val KEY_LOCALE = "qilin-locale"

    @Volatile private var prefs: SharedPreferences? = null

    private val _locale = MutableStateFlow(AppLocale.ZhHans)

    /** 当前语言，供界面订阅以随切换重组。 */
    val locale: StateFlow<AppLocale> = _locale.asStateFlow()

    /** 读取持久化语言（缺省简体），只在首次调用时生效。 */
    fun init(context: Context) {
        // Later calls return here, so a different context passed afterwards has no effect.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        _locale.value = AppLocale.fromId(p.getString(KEY_LOCALE, AppLocale.ZhHans.id))
    }

    /** 当前语言的同步快照。 */
    fun current(): AppLocale = _locale.value

    fun setLocale(locale: AppLocale) {
        _locale.value = locale
        // If init has not run, prefs is null and the change lives only in memory for this process.
        prefs?.edit()?.putString(KEY_LOCALE, locale.id)?.apply()
    }

    /**
     * 翻译 [source]（简体字符串）；[params] 内插 `{placeholder}`。简体下原样返回 [source]。
     */
    fun t(source: String, params: Map<String, String> = emptyMap()): String {
        var s = when (current()) {
            AppLocale.ZhHans -> source
            // A source with no catalogue entry is returned unchanged, in simplified Chinese.
            AppLocale.ZhHant -> I18nCatalogs.zhHant[source] ?: source
            AppLocale.En -> I18nCatalogs.en[source] ?: source
        }
        // Placeholders are replaced in map iteration order. For example, params n="3" turns "{n}"
        // into "3". A value that itself contains "{k}" can be rewritten by a later entry.
        for ((k, v) in params) s = s.replace("{$k}", v)
        return s
    }
}
