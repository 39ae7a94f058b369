/*
 * Launches MainActivity in two states. With no stored session, the login page shows (its 找回密码
 * link), and its pixels are saved as a PNG. With an account stored through Servers.into, the 麒麟
 * title appears and the login page does not. Native graphics mode is what lets PixelCopy copy real
 * pixels under Robolectric.
 */
package im.qilin.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The program's start: MainActivity → AppNav picks the first page from the stored session. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun withoutASessionTheLoginPageShows() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("找回密码").assertExists()
            // What the first screen shows, as a picture (README: starting the program).
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                // -1 means the PixelCopy callback has not run yet.
                var result = -1
                PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
                // The callback is posted to a main-looper Handler. Idling the looper runs it here,
                // so result is set before the assert.
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(PixelCopy.SUCCESS, result)
                // The path is relative to the working directory.
                File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }

    @Test
    fun withAStoredSessionTheDialogsListShows() {
        // Must come before launch, because the first page is chosen from the stored session at
        // start.
        Servers.into(ApplicationProvider.getApplicationContext())
        ActivityScenario.launch(MainActivity::class.java).use {
            // The title turns from "连接中…" to "麒麟" once SessionRuntime is online with the login's ticket.
            compose.waitUntilExactlyOneExists(hasText("麒麟"), 20_000)
            compose.onNodeWithText("找回密码").assertDoesNotExist()
        }
    }
}
