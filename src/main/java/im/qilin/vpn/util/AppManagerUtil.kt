/*
 * Lists installed packages as AppInfo entries, doing the package manager work on the IO
 * dispatcher, and reads this app's own last update time.
 */
package im.qilin.vpn.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import im.qilin.vpn.dto.AppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppManagerUtil {
    suspend fun loadNetworkAppList(context: Context) = withContext(Dispatchers.IO) {
        val packageManager = context.packageManager
        val packages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)

        // Packages without applicationInfo or icon are dropped; each kept entry gets 0 as its last
        // argument, and the result is a mutable ArrayList.
        return@withContext packages.mapNotNull { pkg ->
            val appInfo = pkg.applicationInfo ?: return@mapNotNull null
            val appName = appInfo.loadLabel(packageManager).toString()
            val icon = appInfo.loadIcon(packageManager) ?: return@mapNotNull null
            // True when the FLAG_SYSTEM bit is set in flags.
            val isSystemApp = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) > 0

            AppInfo(appName, pkg.packageName, icon, isSystemApp, 0)
        }.toCollection(arrayListOf())
    }

    fun getLastUpdateTime(context: Context): Long {
        return context.packageManager.getPackageInfo(
            context.packageName,
            0
        ).lastUpdateTime
    }
}
