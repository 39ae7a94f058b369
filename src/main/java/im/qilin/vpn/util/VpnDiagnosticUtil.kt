/*
 * Builds Chinese-language diagnostic reports about the VPN. It reads run state and the service
 * control object from V2RayServiceManager, the local SOCKS and HTTP ports from SettingsManager,
 * and network state from the system ConnectivityManager. performFullDiagnostic is a suspend entry
 * point that switches to Dispatchers.IO and calls six private section helpers in a fixed order,
 * appending each result under a numbered heading. Its connectivity section does blocking DNS
 * resolution and loopback socket connects. quickDiagnose is synchronous, does no socket or DNS
 * work, and turns failed checks into lists of issues and suggestions; no state is kept between
 * calls.
 */
package im.qilin.vpn.util

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

import im.qilin.vpn.handler.SettingsManager
import im.qilin.vpn.handler.V2RayServiceManager

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * VPN连接诊断工具类
 * 用于诊断和测试VPN连接状态
 */
object VpnDiagnosticUtil {
    
    /**
     * 执行完整的VPN连接诊断
     * @param context 上下文
     * @return 诊断结果
     */
    suspend fun performFullDiagnostic(context: Context): String = withContext(Dispatchers.IO) {
        val result = StringBuilder()
        result.appendLine("=== VPN连接诊断报告 ===")
        // The timestamp is raw epoch milliseconds from System.currentTimeMillis, not a formatted
        // date.
        result.appendLine("时间: ${System.currentTimeMillis()}")
        result.appendLine("")
        
        // 1. VPN服务状态检查
        result.appendLine("1. VPN服务状态检查:")
        // Each section helper returns indented lines that already end in a newline, so appendLine
        // plus the empty appendLine leave two blank lines between sections.
        result.appendLine(diagnoseVpnService())
        result.appendLine("")
        
        // 2. 网络连接状态检查
        result.appendLine("2. 网络连接状态检查:")
        result.appendLine(diagnoseNetworkConnectivity(context))
        result.appendLine("")
        
        // 3. V2Ray核心状态检查
        result.appendLine("3. V2Ray核心状态检查:")
        result.appendLine(diagnoseV2RayCore())
        result.appendLine("")
        
        // 4. Tun2Socks状态检查
        result.appendLine("4. Tun2Socks状态检查:")
        result.appendLine(diagnoseTun2Socks())
        result.appendLine("")
        
        // 5. 网络连通性测试
        result.appendLine("5. 网络连通性测试:")
        // This is the only section that suspends; it can block for the DNS lookups plus two
        // connect timeouts of 5000 ms each.
        result.appendLine(diagnoseNetworkConnectivityTest())
        result.appendLine("")
        
        // 6. 代理端口检查
        result.appendLine("6. 代理端口检查:")
        result.appendLine(diagnoseProxyPorts())
        result.appendLine("")
        
        result.toString()
    }
    
    /**
     * 诊断VPN服务状态
     */
    private fun diagnoseVpnService(): String {
        val result = StringBuilder()
        try {
            val vpnState = V2RayServiceManager.isRunning()
            result.appendLine("  VPN服务运行状态: ${if (vpnState) "运行中" else "未运行"}")
            
            // 检查服务控制对象
            val serviceControl = V2RayServiceManager.getServiceControl()?.get()
            // A null from getServiceControl() or from its get() both yield null here and are
            // reported as not connected.
            result.appendLine("  服务控制对象: ${if (serviceControl != null) "已连接" else "未连接"}")
            
            if (serviceControl != null) {
                // The simple name of the runtime class shows which implementation is registered as
                // the service control.
                result.appendLine("  服务类型: ${serviceControl.javaClass.simpleName}")
            }
        } catch (e: Exception) {
            // Any exception ends the section early; lines appended before it stay in the output,
            // followed by the message, and the exception is also logged under the VpnApplication
            // tag.
            result.appendLine("  VPN服务检查失败: ${e.message}")
            Log.e("VpnApplication", "VPN service diagnosis failed", e)
        }
        return result.toString()
    }
    
    /**
     * 诊断网络连接状态
     */
    private fun diagnoseNetworkConnectivity(context: Context): String {
        val result = StringBuilder()
        try {
            // If the cast fails or the service is null, the thrown exception is reported by the
            // catch below instead of escaping.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            
            // 检查活动网络
            val activeNetwork = connectivityManager.activeNetwork
            // The network is printed through its toString, and the Elvis prints 无 when there is no
            // default network.
            result.appendLine("  活动网络: ${activeNetwork ?: "无"}")
            
            if (activeNetwork != null) {
                val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                // getNetworkCapabilities may return null; that prints as 无 and the three detail
                // lines are skipped.
                result.appendLine("  网络能力: ${capabilities ?: "无"}")
                
                if (capabilities != null) {
                    result.appendLine("  支持互联网: ${capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)}")
                    result.appendLine("  支持VPN: ${capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)}")
                    result.appendLine("  传输类型: ${getTransportTypes(capabilities)}")
                }
            }
            
            // 检查所有网络
            val allNetworks = connectivityManager.allNetworks
            // Every network the system reports is listed, not only the active one, so a VPN
            // network appears next to the underlying network.
            result.appendLine("  总网络数量: ${allNetworks.size}")
            
            allNetworks.forEachIndexed { index, network ->
                val caps = connectivityManager.getNetworkCapabilities(network)
                // A network with null capabilities is labeled 普通, because the safe call gives null
                // and null == true is false.
                result.appendLine("  网络[$index]: ${if (caps?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN) == true) "VPN" else "普通"} - $network")
            }
            
        } catch (e: Exception) {
            result.appendLine("  网络连接检查失败: ${e.message}")
            Log.e("VpnApplication", "Network connectivity diagnosis failed", e)
        }
        return result.toString()
    }
    
    /**
     * 诊断V2Ray核心状态
     */
    private fun diagnoseV2RayCore(): String {
        val result = StringBuilder()
        try {
            val isRunning = V2RayServiceManager.isRunning()
            result.appendLine("  V2Ray运行状态: ${if (isRunning) "运行中" else "未运行"}")
            
            // 检查运行中的服务名称
            try {
                val runningServerName = V2RayServiceManager.getRunningServerName()
                // An empty server name maps through takeIf to null and prints as 无; this inner try
                // reports a failure without logging it and without aborting the section.
                result.appendLine("  当前运行服务器: ${runningServerName.takeIf { it.isNotEmpty() } ?: "无"}")
            } catch (e: Exception) {
                result.appendLine("  获取运行服务器名称失败: ${e.message}")
            }
            
        } catch (e: Exception) {
            result.appendLine("  V2Ray核心检查失败: ${e.message}")
            Log.e("VpnApplication", "V2Ray core diagnosis failed", e)
        }
        return result.toString()
    }
    
    /**
     * 诊断Tun2Socks状态
     */
    private fun diagnoseTun2Socks(): String {
        val result = StringBuilder()
        try {
            // 检查服务控制对象
            val serviceControl = V2RayServiceManager.getServiceControl()?.get()
            
            if (serviceControl != null) {
                // Tun2Socks state is not queried directly; it is inferred from the presence of the
                // service control object and from V2RayServiceManager.isRunning.
                result.appendLine("  Tun2Socks服务: 通过${serviceControl.javaClass.simpleName}管理")
                
                // 检查V2Ray核心运行状态
                val isRunning = V2RayServiceManager.isRunning()
                result.appendLine("  Tun2Socks运行状态: ${if (isRunning) "运行中" else "未运行"}")
            } else {
                result.appendLine("  Tun2Socks服务: 未初始化")
                result.appendLine("  Tun2Socks运行状态: 未运行")
            }
            
        } catch (e: Exception) {
            result.appendLine("  Tun2Socks检查失败: ${e.message}")
            Log.e("VpnApplication", "Tun2Socks diagnosis failed", e)
        }
        return result.toString()
    }
    
    /**
     * 诊断网络连通性测试
     */
    private suspend fun diagnoseNetworkConnectivityTest(): String = withContext(Dispatchers.IO) {
        // The direct tests run before the proxy tests, one after another, so the total time is the
        // sum of every lookup and connect.
        val result = StringBuilder()
        
        // 测试直接连接
        result.appendLine("  直接连接测试:")
        result.appendLine(testDirectConnection())
        
        // 测试代理连接
        result.appendLine("  代理连接测试:")
        result.appendLine(testProxyConnection())
        
        result.toString()
    }
    
    /**
     * 测试直接连接
     */
    private suspend fun testDirectConnection(): String = withContext(Dispatchers.IO) {
        val result = StringBuilder()
        
        val testHosts = listOf("www.google.com", "www.baidu.com", "8.8.8.8")
        
        // Each host has its own try, so a failed lookup such as UnknownHostException prints 失败 and
        // the loop continues with the next host.
        testHosts.forEach { host ->
            try {
                val startTime = System.currentTimeMillis()
                val address = InetAddress.getByName(host)
                val endTime = System.currentTimeMillis()
                // Example: a lookup that starts at 1000 ms and ends at 1042 ms prints (42ms)
                // followed by the resolved hostAddress.
                result.appendLine("    $host: 成功 (${endTime - startTime}ms) - ${address.hostAddress}")
            } catch (e: Exception) {
                result.appendLine("    $host: 失败 - ${e.message}")
            }
        }
        
        result.toString()
    }
    
    /**
     * 测试代理连接
     */
    private suspend fun testProxyConnection(): String = withContext(Dispatchers.IO) {
        val result = StringBuilder()
        
        // Both ports are probed on the loopback address 127.0.0.1.
        val socksPort = SettingsManager.getSocksPort()
        val httpPort = SettingsManager.getHttpPort()
        
        // 测试SOCKS代理
        try {
            result.appendLine("    SOCKS代理 (127.0.0.1:$socksPort):")
            val startTime = System.currentTimeMillis()
            val socket = Socket()
            // The 5000 ms timeout bounds the wait. If nothing accepts, connect throws and the
            // catch prints the message; only the TCP accept is tested, and no SOCKS handshake is
            // sent.
            socket.connect(InetSocketAddress("127.0.0.1", socksPort), 5000)
            socket.close()
            val endTime = System.currentTimeMillis()
            result.appendLine("      连接成功 (${endTime - startTime}ms)")
        } catch (e: Exception) {
            result.appendLine("      连接失败: ${e.message}")
        }
        
        // 测试HTTP代理
        try {
            // This is the same probe against the HTTP port, in its own try, so a SOCKS failure
            // does not skip it.
            result.appendLine("    HTTP代理 (127.0.0.1:$httpPort):")
            val startTime = System.currentTimeMillis()
            val socket = Socket()
            socket.connect(InetSocketAddress("127.0.0.1", httpPort), 5000)
            socket.close()
            val endTime = System.currentTimeMillis()
            result.appendLine("      连接成功 (${endTime - startTime}ms)")
        } catch (e: Exception) {
            result.appendLine("      连接失败: ${e.message}")
        }
        
        result.toString()
    }
    
    /**
     * 诊断代理端口
     */
    private fun diagnoseProxyPorts(): String {
        val result = StringBuilder()
        try {
            // The ports are read inside the try, so a settings failure is reported as a section
            // failure and logged.
            val socksPort = SettingsManager.getSocksPort()
            val httpPort = SettingsManager.getHttpPort()
            
            result.appendLine("  SOCKS代理端口: $socksPort")
            result.appendLine("  HTTP代理端口: $httpPort")
            
            // 检查端口是否被占用
            val ports = listOf(socksPort, httpPort)
            result.appendLine("  端口占用检查:")
            
            ports.forEach { port ->
                try {
                    val socket = Socket()
                    // This uses a 1000 ms timeout, shorter than in testProxyConnection. A
                    // successful connect means a listener accepts on the port, which this report
                    // counts as normal.
                    socket.connect(InetSocketAddress("127.0.0.1", port), 1000)
                    socket.close()
                    result.appendLine("    端口 $port: 已被占用（正常）")
                } catch (e: Exception) {
                    // Any exception, including a timeout, is printed as not occupied, and its
                    // message is dropped.
                    result.appendLine("    端口 $port: 未被占用（可能有问题）")
                }
            }
            
        } catch (e: Exception) {
            result.appendLine("  代理端口检查失败: ${e.message}")
            Log.e("VpnApplication", "Proxy ports diagnosis failed", e)
        }
        return result.toString()
    }
    
    /**
     * 获取传输类型描述
     */
    private fun getTransportTypes(capabilities: android.net.NetworkCapabilities): String {
        // Each transport is checked independently, so a network with several transports lists all
        // of them in this fixed order; for example, WiFi plus VPN gives "WiFi, VPN".
        val types = mutableListOf<String>()
        
        if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
            types.add("WiFi")
        }
        if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) {
            types.add("蜂窝网络")
        }
        if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) {
            types.add("以太网")
        }
        if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) {
            types.add("VPN")
        }
        if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            types.add("蓝牙")
        }
        if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
            types.add("WiFi Aware")
        }
        if (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_LOWPAN)) {
            types.add("LoWPAN")
        }
        
        // If none of the seven transports match, the empty join becomes 未知.
        return types.joinToString(", ").takeIf { it.isNotEmpty() } ?: "未知"
    }
    
    /**
     * 快速诊断VPN连接问题
     */
    fun quickDiagnose(context: Context): String {
        val result = StringBuilder()
        val issues = mutableListOf<String>()
        // Each failed check adds one entry to issues and one to suggestions; the two lists are
        // printed as separate blocks.
        val suggestions = mutableListOf<String>()
        
        try {
            // 检查VPN服务状态
            val vpnRunning = V2RayServiceManager.isRunning()
            if (!vpnRunning) {
                issues.add("VPN服务未运行")
                suggestions.add("请启动VPN连接")
            }
            
            // 检查V2Ray核心状态
            val v2rayRunning = V2RayServiceManager.isRunning()
            // This reads the same isRunning flag as the service check above, so when the flag is
            // false both issues are listed.
            if (!v2rayRunning) {
                issues.add("V2Ray核心未运行")
                suggestions.add("请检查V2Ray配置并重启VPN")
            }
            
            // 检查服务控制对象
            val serviceControl = V2RayServiceManager.getServiceControl()?.get()
            if (serviceControl == null) {
                issues.add("服务控制对象未初始化")
                suggestions.add("请重启VPN服务")
            }
            
            // 检查网络连接
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            // Only the presence of a default network is checked; capabilities and reachability are
            // not tested here.
            if (activeNetwork == null) {
                issues.add("无活动网络连接")
                suggestions.add("请检查设备网络连接")
            }
            
        } catch (e: Exception) {
            // An exception skips the remaining checks; issues already collected stay, and the
            // error is added as one more issue with a restart suggestion.
            issues.add("诊断过程出错: ${e.message}")
            suggestions.add("请重启应用并重试")
            Log.e("VpnApplication", "Quick diagnosis failed", e)
        }
        
        // 生成诊断结果
        if (issues.isEmpty()) {
            // The single OK line appears only when no check added an issue; otherwise both lists
            // print in full, issues first.
            result.appendLine("VPN连接正常")
        } else {
            result.appendLine("发现的问题:")
            issues.forEach { issue ->
                result.appendLine("• $issue")
            }
            result.appendLine("")
            result.appendLine("建议解决方案:")
            suggestions.forEach { suggestion ->
                result.appendLine("• $suggestion")
            }
        }
        
        return result.toString()
    }
}
