/*
 * Process-wide wrapper over one SharedPreferences file. init must run before any value is stored,
 * because every read and write goes through a nullable prefs.
 */
package im.qilin.vpn.handler

import android.content.Context
import android.content.SharedPreferences

/**
 * Key-value store for the VPN settings, kept in SharedPreferences "qilin_vpn_settings".
 * Until init runs, reads give the defaults (false / null) and writes are dropped.
 */
object MmkvManager {
    private const val PREFS_NAME = "qilin_vpn_settings"

    /**
     * Volatile, so a store opened on one thread is seen by reads on another.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    /** Opens the store; safe to call more than once. */
    fun init(context: Context) {
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    fun decodeSettingsBool(key: String): Boolean = prefs?.getBoolean(key, false) ?: false

    fun decodeSettingsString(key: String): String? = prefs?.getString(key, null)

    fun decodeSettingsStringSet(key: String): Set<String>? = prefs?.getStringSet(key, null)

    fun encodeSettings(key: String, value: String?) {
        // apply writes to disk asynchronously; a null value removes the key.
        prefs?.edit()?.putString(key, value)?.apply()
    }
}
