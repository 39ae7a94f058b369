/*
 * Builds the ongoing notification for the running VPN service and moves the service into or out of
 * the foreground. Both methods fetch the service from V2RayServiceManager.serviceControl. They
 * return silently when that reference is unset or cleared, so they must run while the service is
 * registered there.
 */
package im.qilin.vpn.handler

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import im.qilin.app.R

/**
 * The VPN service's foreground notification. It reaches the service through
 * V2RayServiceManager.serviceControl, as it is given no Service.
 */
object NotificationManager {
    private const val CHANNEL_ID = "qilin_vpn"
    private const val NOTIFICATION_ID = 1080

    /** Puts the service in the foreground; contentText replaces the default line when given. */
    fun showNotification(contentText: String?) {
        val service = V2RayServiceManager.serviceControl?.get()?.getService() ?: return
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android 8 onward; creating one that already exists is harmless,
            // so this runs on every call.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "代理", android.app.NotificationManager.IMPORTANCE_LOW)
            )
        }
        val launch = service.packageManager.getLaunchIntentForPackage(service.packageName)
        val open = launch?.let {
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. With no
            // launch intent, the notification has no tap action.
            PendingIntent.getActivity(service, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // The title is the running node's name, or 代理 while that name is empty.
        val name = V2RayServiceManager.runningServerName
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(service, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(service)
        }
        val notification = builder
            .setSmallIcon(R.drawable.ic_nav_planet_line)
            .setContentTitle(if (name.isNotEmpty()) name else "代理")
            .setContentText(contentText ?: "代理已开启")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From Android 14 a foreground service type must be given; older versions use the
            // two-argument call.
            service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            service.startForeground(NOTIFICATION_ID, notification)
        }
    }

    /** Leaves the foreground and removes the notification. */
    fun cancelNotification() {
        val service = V2RayServiceManager.serviceControl?.get()?.getService() ?: return
        service.stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE)
    }
}
