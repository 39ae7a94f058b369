/*
 * UI tests for the 网络代理 page share ProxyPage. It opens a real local socket as one free node,
 * registers it and an unreachable port as the server's node list, and then opens the page from
 * settings. ProxyTest checks the measured delays and the VIP tab. ProxyVpnTest answers the VPN
 * consent, starts V2RayVpnService by hand from the intent the app sent, and checks connect and
 * disconnect. ShadowVpnBuilder replaces VpnService.Builder so the service can build a tunnel under
 * Robolectric; it ignores the settings and returns a temporary file opened read-write.
 */
package im.qilin.app.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.BuildConfig
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import im.qilin.app.settings.PHONE
import im.qilin.app.settings.openSettings
import im.qilin.app.settings.tap
import im.qilin.app.settings.waitToast
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import im.qilin.app.rooms.Ui.settle
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import im.qilin.vpn.service.V2RayVpnService
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.net.ServerSocket

/** 网络代理: free nodes with measured delays, the VIP tab, starting and stopping the VPN (P1–P4). */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE, shadows = [ShadowVpnBuilder::class])
abstract class ProxyPage {
    /**
     * Compose effects run on a StandardTestDispatcher, whose queued tasks run only when the test
     * lets them.
     */
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Port 0 takes a free port on the XMPP host's address; nothing accepts, but the bound listener
     * with its backlog lets a connection succeed, so the node's delay can be measured.
     */
    private val node = ServerSocket(0, 50, java.net.InetAddress.getByName(BuildConfig.XMPP_HOST))
    protected var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close(); node.close(); compose.settle() }

    /** Free nodes on the server: one at the test's own listener, one where nothing listens. */
    protected fun openProxy() {
        // Binding a socket and closing it at once yields a port on the same address where nothing
        // listens, so the second node's check gets no answer.
        val dead = ServerSocket(0, 50, node.inetAddress).use { it.localPort }
        val host = BuildConfig.XMPP_HOST
        // Both nodes are public trojan URLs naming the host and port, with the fragment as a tag.
        val nodes = JSONArray()
            .put(JSONObject().put("id", "n1").put("name", "本地节点").put("type", "trojan").put("tier", "public")
                .put("url", "trojan://pw@$host:${node.localPort}#local"))
            .put(JSONObject().put("id", "n2").put("name", "失联节点").put("type", "trojan").put("tier", "public")
                .put("url", "trojan://pw@$host:$dead#gone"))
        // The node list is replaced through the test endpoint before the app loads the page.
        assertEquals(200, Servers.testCall("/v1/test/proxy-nodes", JSONObject().put("nodes", nodes).toString()))
        scenario = compose.openSettings().first
        compose.tap("网络代理")
        // Substring match, since the row's text holds more than the node's name.
        compose.waitUntilAtLeastOneExists(hasText("本地节点", substring = true), 15_000)
    }
}

@OptIn(ExperimentalTestApi::class)
class ProxyTest : ProxyPage() {
    /**
     * Matches text that is a positive whole number of milliseconds, e.g. 12ms, but not 0ms or
     * -1ms.
     */
    private val measured = SemanticsMatcher("a measured delay") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("[1-9][0-9]*ms").matches(it.text) } == true
    }

    @Test
    fun freeNodesShowTheirMeasuredDelay() {
        openProxy()
        // Exactly one node gets a measured delay: the one at the open listener.
        compose.waitUntilExactlyOneExists(measured, 15_000)
        // The node nobody answers for is the harmless mistake: it reads -1ms.
        compose.waitUntilExactlyOneExists(hasText("-1ms"), 15_000)
        compose.waitUntilAtLeastOneExists(hasText("节点类型：", substring = true), 15_000)
    }

    @Test
    fun vipNodesLeadANonMemberToTheVipPage() {
        openProxy()
        compose.tap("会员节点")
        compose.waitUntilExactlyOneExists(hasText("尚未开通会员"), 15_000)
    }
}

/** P3 and P4 in a JVM of their own: the running VPN is the process's, and no later test should find it on. */
@OptIn(ExperimentalTestApi::class)
class ProxyVpnTest : ProxyPage() {
    @Test
    fun aPickedNodeStartsAndStopsTheVpn() {
        // The system asks for VPN consent once; the user grants it.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        openProxy()
        compose.tap("本地节点")
        // The consent screen was launched for result; the prepare result is cleared before
        // RESULT_OK comes back, so any later consent check finds nothing left to ask.
        scenario!!.onActivity { a ->
            val ask = shadowOf(a).nextStartedActivityForResult
            ShadowVpnService.setPrepareResult(null)
            shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null)
        }
        // The system starts the service the app asked for.
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        // Under Robolectric the app's service start is only recorded, so the test waits for that
        // intent to appear.
        compose.waitUntil(15_000) { app.peekNextStartedService() != null }
        // The recorded intent builds the service, which is then created and run with flags 0 and
        // start id 1.
        Robolectric.buildService(V2RayVpnService::class.java, app.nextStartedService).create().startCommand(0, 1)
        compose.waitToast("已连接 本地节点")
        compose.waitUntilExactlyOneExists(hasText("已连接：本地节点"), 15_000)
        compose.tap("断开")
        compose.waitUntilExactlyOneExists(hasText("未连接"), 15_000)
        // Disconnecting must also stop QilinVpn, not only change the label.
        assertFalse(QilinVpn.isRunning())
    }
}

/**
 * The device's VPN builder: Android's parses addresses with a libcore call the JVM lacks, and only the
 * system can hand out a tunnel, so this stand-in takes the settings and returns a plain file as the tunnel.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * The builder being shadowed; each add method returns it so chained calls keep working.
     */
    @RealObject private lateinit var real: VpnService.Builder

    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real
    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real
    @Implementation fun addDnsServer(address: String): VpnService.Builder = real
    @Implementation fun addDisallowedApplication(packageName: String): VpnService.Builder = real
    /**
     * Each call creates a new temp file and opens it read-write, giving the service a descriptor
     * to use as its tunnel.
     */
    @Implementation fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}
