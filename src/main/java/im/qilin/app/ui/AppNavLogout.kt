/*
 * Ends a session on logout.
 */
package im.qilin.app.ui

import im.qilin.app.AppContainer

/**
 * Stops the session runtime first, then logs out through the auth repository.
 */
internal suspend fun logoutSession(container: AppContainer) {
    container.sessionRuntime.stop()
    container.authRepository().logout()
}
