package im.qilin.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import im.qilin.app.crypto.OmemoService
import kotlinx.coroutines.CoroutineScope
import org.jivesoftware.smack.XMPPConnection

class KeysBackupRestoreAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val fileName: MutableState<String>,
    private val context: Context,
    private val service: OmemoService,
    private val connection: () -> XMPPConnection?,
    private val password: MutableState<String>,
) : Function1<Uri, Any?> {
    /**
     * Only the Uri changes per call; everything else is fixed when this object is built. The three
     * states share one type, so their order must match restoreKeysBackupFromFile's.
     */
    override fun invoke(uri: Uri): Any? {
        return restoreKeysBackupFromFile(scope, busy, fileName, context, service, connection, password, uri)
    }

}
