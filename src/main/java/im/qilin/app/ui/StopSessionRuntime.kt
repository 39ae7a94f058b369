package im.qilin.app.ui

import im.qilin.app.AppContainer

/**
 * Stops the runtime only. Unlike logoutSession, authRepository is never touched.
 */
private suspend fun stopSessionRuntime(container: AppContainer) {
    container.sessionRuntime.stop()
}
