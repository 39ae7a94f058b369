package im.qilin.vpn.dto

import android.graphics.drawable.Drawable

/**
 * One installed app for the per-app proxy list; isSelected is 1 when the app is picked.
 */
data class AppInfo(
    val appName: String,
    val packageName: String,
    val appIcon: Drawable,
    val isSystemApp: Boolean,
    var isSelected: Int,
)
