/*
 * Stops the session runtime without logging out, unlike logoutSession.
 */
package im.qilin.app.ui

import im.qilin.app.AppContainer

internal suspend fun stopSessionRuntime(container: AppContainer) {
    container.sessionRuntime.stop()
}
