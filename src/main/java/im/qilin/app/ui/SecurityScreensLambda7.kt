package im.qilin.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import im.qilin.app.crypto.OmemoService
import kotlinx.coroutines.CoroutineScope

class SecurityScreensLambda7(
    private val scope: CoroutineScope,
    private val state0: MutableState<*>,
    private val state1: MutableState<*>,
    private val context: Context,
    private val service: OmemoService,
    private val onDone: () -> Unit,
    private val state2: MutableState<*>,
) : Function1<Uri, Any?> {
    /**
     * Only the Uri changes per call; everything else is fixed when this object is built. The three
     * states share one type, so their order must match securityScreenImport's.
     */
    override fun invoke(uri: Uri): Any? {
        return securityScreenImport(scope, state0, state1, context, service, onDone, state2, uri)
    }

}
