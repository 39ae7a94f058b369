/*
 * Drives voice and video calls between the app and a friend who runs inside the same test process.
 * Callee gives the friend a live XmppSession whose incoming stanzas feed a CallSession, and it
 * records that session's toasts. Tests read the friend's phase and call start, accept or hangup on
 * it directly, while the app's side is driven through the screen. inChat prepares both users,
 * opens the friend's chat, and closes the activity and then the Callee in reverse order; answered
 * is the shared path to a live call. Permission prompts are answered by hand through Robolectric's
 * shadow of the activity.
 */
package im.qilin.app.calls

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import im.qilin.app.call.CallPhase
import im.qilin.app.call.CallSession
import im.qilin.app.data.PeerNames
import im.qilin.app.dialogs.Ui.unique
import im.qilin.app.rooms.Ui.NET
import im.qilin.app.rooms.Ui.await
import im.qilin.app.rooms.Ui.click
import im.qilin.app.rooms.Ui.clickIcon
import im.qilin.app.rooms.Ui.waitToast
import im.qilin.xmpp.XmppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import im.qilin.app.rooms.Ui.settle
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The friend on the other end of a call: their own XmppSession feeding their own CallSession. */
internal class Callee(val user: Servers.User, context: Context) : AutoCloseable {
    /**
     * Built from the friend's own session, so the friend's stanzas come from a second account
     * rather than from the app's.
     */
    val xmpp = XmppSession(user.session.jid, user.session.xmppTicket)
    /**
     * The XMPP session is handed over as a lambda, and peer names are looked up through the
     * friend's own store.
     */
    val calls = CallSession(context, user.store, { xmpp }, PeerNames({ Servers.api() }, user.store))
    /**
     * A thread-safe list, since it is filled from an IO coroutine while the test thread polls it
     * inside waitUntil.
     */
    val toasts = java.util.concurrent.CopyOnWriteArrayList<String>()
    /**
     * Owns both collectors and is cancelled by close.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * A getter, so every read inside a polling condition sees the current state.
     */
    val phase get() = calls.state.value.phase

    init {
        // Every incoming stanza is handed to the call session together with the friend's own JID.
        scope.launch { xmpp.incoming.collect { calls.onXmpp(user.session.jid, it) } }
        scope.launch { calls.toasts.collect { toasts += it } }
        // Connects synchronously so that the friend is online before the test continues; a failed
        // Result throws here and fails the test.
        runBlocking { xmpp.connect().getOrThrow() }
    }

    override fun close() {
        // The collectors stop first, and then the connection drops.
        scope.cancel()
        xmpp.disconnect()
    }
}

/** Calls (jobs K1–K5) from and into the 1:1 chat; the signalling runs over XMPP, the media engine is a stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class CallsTest {
    /**
     * StandardTestDispatcher lets effects resume on the main thread, and settle runs after each
     * test.
     */
    @get:Rule val compose = createEmptyComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())
    @After fun settle() = compose.settle()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A fresh friend name for each test, which is also the chat title that gets tapped.
     */
    private val name = unique("pal")

    /**
     * Set from onActivity inside inChat; the permission steps read and answer requests through its
     * shadow.
     */
    private lateinit var activity: MainActivity

    /**
     * Grants through the application's shadow, so later permission checks in the app pass without
     * a prompt.
     */
    private fun grant(vararg p: String) = shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*p)

    /** Me in the app, a friend [Callee] who said hello, and the friend's chat open. */
    private fun inChat(block: (Servers.User, Callee) -> Unit) {
        val me = Servers.into(context)
        val pal = Servers.newUser(name)
        Servers.befriend(pal, me)
        // The friend's hello gives the dialog list a conversation under their name to open.
        Servers.say(pal, me, "hello")
        // Callee is connected before the app starts and outlives the activity, being closed only
        // after the scenario.
        Callee(pal, context).use { callee ->
            ActivityScenario.launch(MainActivity::class.java).use { s ->
                s.onActivity { activity = it }
                compose.click(name)
                // The voice-call icon appearing shows that the chat screen is open.
                compose.await(hasContentDescription("语音通话"))
                block(me, callee)
            }
        }
    }

    /**
     * Polls a condition using the shared network timeout.
     */
    private fun until(cond: () -> Boolean) = compose.waitUntil(NET, cond)

    /** The friend rings me and I pick up; the call turns live on both sides. */
    private fun answered(me: Servers.User, callee: Callee) {
        // The friend places a call to my JID, and my screen then shows the invitation.
        callee.calls.start(me.session.jid, "", false)
        compose.await(hasText("邀请你进行语音通话"))
        compose.clickIcon("接听")
        until { callee.phase == CallPhase.Active }
        // A running timer reads from 0:00 to 0:09 in its first seconds, so the substring 0:0 shows
        // the call is live on my side.
        compose.await(hasText("0:0", substring = true))
    }

    /** K1: a denied microphone gives a toast and no call; granted, the friend's phone rings and the call connects. */
    @Test
    fun k1VoiceCall() = inChat { _, callee ->
        compose.clickIcon("语音通话")
        // No permission has been granted yet, so the tap must raise a runtime request before
        // anything is sent.
        compose.waitUntil(NET) { shadowOf(activity).lastRequestedPermission != null }
        val req = shadowOf(activity).lastRequestedPermission
        // Answers the request by hand with one DENIED for each permission asked; for example, two
        // requested permissions give an array of two.
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        compose.waitToast("无法使用麦克风/摄像头")
        // A denied prompt leaves the friend idle, because no invitation reached them.
        assertTrue(callee.phase == CallPhase.Idle)
        // With the permission granted up front, the second tap needs no prompt and goes straight
        // to calling.
        grant(Manifest.permission.RECORD_AUDIO)
        compose.clickIcon("语音通话")
        compose.await(hasText("正在呼叫…（语音通话）"))
        until { callee.phase == CallPhase.Incoming }
        // The ring carries the voice flag, not the video one.
        assertFalse(callee.calls.state.value.video)
        callee.calls.accept()
        compose.await(hasText("0:0", substring = true))
    }

    /** K2: with the microphone already allowed, a video call asks only for the camera; once allowed it rings as video at the friend's and starts with my camera on. */
    @Test
    fun k2VideoCall() = inChat { _, callee ->
        grant(Manifest.permission.RECORD_AUDIO)
        compose.clickIcon("视频通话")
        compose.waitUntil(NET) { shadowOf(activity).lastRequestedPermission != null }
        val req = shadowOf(activity).lastRequestedPermission
        // With audio already granted, only the camera is asked for, and a list of exactly one
        // entry proves it.
        assertEquals(listOf(Manifest.permission.CAMERA), req.requestedPermissions.toList())
        // The permission is granted on the shadow before the result is delivered, so any check the
        // app makes afterwards agrees with that result.
        grant(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        compose.await(hasText("正在呼叫…（视频通话）"))
        until { callee.phase == CallPhase.Incoming }
        assertTrue(callee.calls.state.value.video)
        callee.calls.accept()
        until { callee.phase == CallPhase.Active }
        // The 关摄像头 control showing means my camera started out on.
        compose.await(hasContentDescription("关摄像头"))
    }

    /** K3: an incoming call rings; declining tells the caller, a second ring accepted connects. */
    @Test
    fun k3IncomingCall() = inChat { me, callee ->
        callee.calls.start(me.session.jid, "", false)
        compose.await(hasText("邀请你进行语音通话"))
        compose.clickIcon("拒绝")
        // The friend's side reports the decline through its collected toasts.
        until { "对方已拒绝" in callee.toasts }
        // The invitation must leave my screen and the friend must return to Idle before the second
        // ring starts.
        until { compose.onAllNodes(hasText("邀请你进行语音通话")).fetchSemanticsNodes().isEmpty() }
        until { callee.phase == CallPhase.Idle }
        answered(me, callee)
    }

    /** K4: in a live voice call mute toggles, the camera key stays off, hanging up ends the call for both. */
    @Test
    fun k4InCallControls() = inChat { me, callee ->
        answered(me, callee)
        compose.clickIcon("静音")
        compose.await(hasContentDescription("取消静音"))
        // Read from the unmerged tree so the icon's own node is inspected; the absence of an
        // OnClick action means the camera key cannot be used in a voice call.
        assertFalse(SemanticsActions.OnClick in compose.onNode(hasContentDescription("开摄像头"), useUnmergedTree = true).fetchSemanticsNode().config)
        compose.clickIcon("挂断")
        until { "通话已结束" in callee.toasts }
        compose.await(hasText("通话已结束", substring = true))
    }

    /** K5: a call the friend cancelled shows as 未接来电, a finished one as 语音通话 with its length. */
    @Test
    fun k5CallRecords() = inChat { me, callee ->
        callee.calls.start(me.session.jid, "", false)
        compose.await(hasText("邀请你进行语音通话"))
        callee.calls.hangup()
        compose.await(hasText("未接来电"))
        until { callee.phase == CallPhase.Idle }
        answered(me, callee)
        // Waiting for 0:01 makes the call last at least one second, so its record gets a length.
        compose.await(hasText("0:01", substring = true))
        callee.calls.hangup()
        // Matches a node whose text list holds 语音通话 followed by a number and 秒, for example 语音通话
        // 3秒.
        compose.await(SemanticsMatcher("a 语音通话 record with its length") { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("语音通话 \\d+秒").matches(it.text) }
        })
    }
}
