/*
 * Creates the app's AppContainer and starts its session runtime when the activity is created, and
 * stops that runtime when the activity is destroyed. Deep-link data strings from the launching
 * intent and from later intents go into a Compose state. AppNav reads that state and clears it
 * through its callback. In debug builds, an intent extra can trigger a text send. The send waits
 * for the session to come online, runs on the IO dispatcher, and reports the result to logcat and
 * to a file in app storage.
 */
package im.qilin.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import im.qilin.app.i18n.I18n
import im.qilin.app.ui.AppNav
import im.qilin.app.ui.theme.QilinTheme
import im.qilin.app.vpn.QilinVpn
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    internal lateinit var container: AppContainer
    // Deep link from the launching intent; cleared once handled
    internal val incomingLink = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        I18n.init(applicationContext)
        QilinVpn.ensure(applicationContext)
        // The container must exist before startIfLoggedIn and setContent use it.
        container = AppContainer(applicationContext)
        container.sessionRuntime.startIfLoggedIn()
        incomingLink.value = intent?.dataString
        enableEdgeToEdge()
        setContent {
            QilinTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The callback resets the link to null, so AppNav does not handle the same
                    // link again.
                    AppNav(container, incomingLink.value) { incomingLink.value = null }
                }
            }
        }
        handleDebugSend(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        incomingLink.value = intent.dataString
        handleDebugSend(intent)
    }

    private fun handleDebugSend(intent: Intent?) {
        // Returns unless this is a debug build and the flag extra is true; a missing dialogId,
        // peer or text also ends it without a message.
        if (!BuildConfig.DEBUG || intent?.getBooleanExtra("qilinDebugSend", false) != true) return
        val dialogId = intent.getStringExtra("dialogId") ?: return
        val peer = intent.getStringExtra("peer") ?: return
        val text = intent.getStringExtra("text") ?: return
        val kind = intent.getStringExtra("transport") ?: "xmpp"
        lifecycleScope.launch {
            // Wait for the live XMPP stream so the send takes the same path as an interactive one.
            val online = container.sessionRuntime.awaitOnline(20_000)
            val result = withContext(Dispatchers.IO) {
                container.chatRepository().sendTextPreferXmpp(dialogId, peer, text, kind)
            }
            // The send still runs when the wait returns with online false, and the report records
            // that value.
            val report = "debug_send online=$online dialog=$dialogId peer=$peer result=$result"
            Log.e("QilinXmpp", report)
            // runCatching discards file-write errors, so a failed append only loses this line.
            runCatching {
                File(filesDir, "qilin-xmpp-debug.log").appendText(
                    Instant.now().toString() + "\t" + report + "\n")
            }
        }
    }

    override fun onDestroy() {
        // onDestroy can run before the container is assigned, so the runtime is stopped only when
        // it exists.
        if (::container.isInitialized) container.sessionRuntime.stop()
        super.onDestroy()
    }
}
