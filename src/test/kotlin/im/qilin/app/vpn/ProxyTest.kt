package im.qilin.app.vpn

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import im.qilin.app.BuildConfig
import im.qilin.app.MainActivity
import im.qilin.app.Servers
import im.qilin.app.settings.PHONE
import im.qilin.app.settings.openSettings
import im.qilin.app.settings.tap
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.net.ServerSocket

/** 网络代理: the VIP tab leads a non-member to the VIP page (P2). */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = PHONE)
class ProxyTest {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val node = ServerSocket(0, 50, java.net.InetAddress.getByName(BuildConfig.XMPP_HOST))
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close(); node.close() }

    /** Free nodes on the server: one at the test's own listener, one where nothing listens. */
    private fun openProxy() {
        val dead = ServerSocket(0, 50, node.inetAddress).use { it.localPort }
        val host = BuildConfig.XMPP_HOST
        val nodes = JSONArray()
            .put(JSONObject().put("id", "n1").put("name", "本地节点").put("type", "trojan").put("tier", "public")
                .put("url", "trojan://pw@$host:${node.localPort}#local"))
            .put(JSONObject().put("id", "n2").put("name", "失联节点").put("type", "trojan").put("tier", "public")
                .put("url", "trojan://pw@$host:$dead#gone"))
        assertEquals(200, Servers.testCall("/v1/test/proxy-nodes", JSONObject().put("nodes", nodes).toString()))
        scenario = compose.openSettings().first
        compose.tap("网络代理")
        compose.waitUntilAtLeastOneExists(hasText("本地节点", substring = true), 15_000)
    }

    private val measured = SemanticsMatcher("a measured delay") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("[1-9][0-9]*ms").matches(it.text) } == true
    }

    @Test
    fun vipNodesLeadANonMemberToTheVipPage() {
        openProxy()
        compose.tap("会员节点")
        compose.waitUntilExactlyOneExists(hasText("尚未开通会员"), 15_000)
    }
}
