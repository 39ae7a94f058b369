package im.qilin.app.ui

import android.os.Build
import im.qilin.app.AppContainer
import im.qilin.app.data.AccountRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reports this device's id and model as seen, on the IO dispatcher. */
internal suspend fun reportDeviceSeen(account: AccountRepository, container: AppContainer): Unit =
    withContext(Dispatchers.IO) {
        // The label is a fixed prefix plus Build.MODEL, so same-model devices differ only by
        // deviceId.
        account.reportSeen(container.sessionStore.deviceId, "麒麟 Android · ${Build.MODEL}")
    }
