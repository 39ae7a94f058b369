/*
 * Shows each string collected from a flow as a short Android toast.
 */
package im.qilin.app.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class AppNavToastCollector(
    private val ctx: Context,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(ctx, value, Toast.LENGTH_SHORT).show()
    }
}
