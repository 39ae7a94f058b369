/*
 * Runs the device VPN for a V2Ray core. After the core loop starts, it builds a tun interface with
 * addresses, routes and DNS from settings, hands the descriptor to a Tun2SocksService, and keeps
 * the system informed of the physical network underneath. onStartCommand puts this instance into
 * V2RayServiceManager's soft reference, starts the core, then calls setupService, which checks VPN
 * consent, runs configureVpnService and then runTun2socks; a failure in these steps stops the core
 * and the service. mInterface and isRunning are shared by setup, the tun2socks restart callback
 * and stopV2Ray. Once the interface exists, the connection is also reported by broadcasts and by
 * reflective static calls on a ConnectionsManager class, which onDestroy reverses.
 */
package im.qilin.vpn.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.StrictMode
import android.util.Log

import im.qilin.vpn.AppConfig
import im.qilin.vpn.handler.MmkvManager
import im.qilin.vpn.handler.NotificationManager
import im.qilin.vpn.handler.SettingsManager
import im.qilin.vpn.handler.V2RayServiceManager
import im.qilin.vpn.util.Utils

import java.lang.ref.SoftReference

/**
 * V2Ray VPN服务类
 * 
 * 负责：
 * - 创建、重建VPN接口
 * - 配置VPN路由、DNS
 * - 启动tun2socks处理流量
 * - 监听网络变化
 * - 与Telegram集成（设置代理）
 * 
 * 工作流程：
 * 1. onCreate() -> 初始化服务
 * 2. onStartCommand() -> 启动V2Ray核心和VPN
 * 3. setupService() -> 配置VPN和tun2socks
 * 4. runTun2socks() -> 启动流量处理
 */
class V2RayVpnService : VpnService(), ServiceControl {
    // ========== 成员变量 ==========
    
    private lateinit var mInterface: ParcelFileDescriptor  // VPN接口文件描述符
    /**
     * Set true only after establish() succeeds and false first thing in stopV2Ray.
     * Tun2SocksService reads it through a lambda, so it sees the current value rather than one
     * captured at construction.
     */
    private var isRunning = false                         // 运行状态标志
    /**
     * Null until runTun2socks builds one, and reset to null in stopV2Ray after stopTun2Socks, so a
     * second stop finds nothing to stop.
     */
    private var tun2SocksService: Tun2SocksControl? = null // tun2socks流量处理器
    
    /**
     * 默认网络请求
     * 用于监听系统默认网络的变化
     * - NET_CAPABILITY_INTERNET: 需要有互联网连接
     * - NET_CAPABILITY_NOT_RESTRICTED: 需要非受限网络
     */
    private val defaultNetworkRequest by lazy {
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
    }
    
    /**
     * 系统连接管理器
     * 用于管理网络连接和监听网络变化
     */
    private val connectivity by lazy { getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager }
    
    /**
     * 默认网络回调
     * 监听系统网络状态变化，自动更新VPN的底层网络
     */
    private val defaultNetworkCallback by lazy {
        // One callback instance serves both requestNetwork and unregisterNetworkCallback.
        // Unregistering needs the same object that was registered, and the lazy delegate provides
        // exactly that.
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Handing the network to setUnderlyingNetworks lets the system treat the VPN as
                // carried by that network, for example when it reports the VPN's metered status.
                setUnderlyingNetworks(arrayOf(network))
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                setUnderlyingNetworks(arrayOf(network))
            }

            override fun onLost(network: Network) {
                // A null array makes the VPN follow whatever the system default network is,
                // instead of naming a network that has just gone away.
                setUnderlyingNetworks(null)
            }
        }
    }

    /**
     * 服务创建回调
     * 在服务第一次创建时调用
     */
    override fun onCreate() {
        super.onCreate()
        // The thread policy set below applies to the thread calling onCreate, which for a service
        // is the main thread.
        Log.i("VpnApplication", "=== V2RayVpnService.onCreate() 开始 ===")
        
        // 设置严格模式策略，允许在主线程执行网络操作
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        
        // 设置服务控制引用，供V2RayServiceManager使用
        V2RayServiceManager.serviceControl = SoftReference(this)
        Log.i("VpnApplication", "V2RayVpnService: 服务创建完成")
    }

    /**
     * VPN撤销回调
     * 当系统撤销VPN连接时调用
     */
    override fun onRevoke() {
        // 停止V2Ray服务
        stopV2Ray()
    }

    /**
     * Runs after stopSelf. The notification is cancelled first, then the reflective reset undoes
     * the proxy values written in configureVpnService.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 取消通知
        NotificationManager.cancelNotification()
        
        // 清理代理配置和恢复连接状态
        try {
            Log.i("VpnApplication", "V2RayVpnService: 清理代理配置...")
            // The class is looked up by name at runtime. When it is absent, Class.forName throws,
            // the catch below only logs a warning, and the service still finishes destroying.
            val connectionsManagerClass = Class.forName("org.telegram.tgnet.ConnectionsManager")
            
            // 清理代理设置，使用空参数（直接连接）
            val setProxyMethod = connectionsManagerClass.getDeclaredMethod(
                "setProxySettings",
                Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                String::class.java, String::class.java, String::class.java
            )
            // A null receiver means a static method. The first argument false turns the proxy off,
            // and the rest are empty strings and port 1080, in the order of the six parameter
            // types looked up above.
            setProxyMethod.invoke(null, false, "", 1080, "", "", "")
            Log.i("VpnApplication", "V2RayVpnService: 代理配置已清理")
            
            // 更新连接状态为断开连接
            val onConnectionStateChangedMethod = connectionsManagerClass.getDeclaredMethod(
                "onConnectionStateChanged",
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType
            )
            // Called with (0, 0), the counterpart of the (1, 0) sent after the interface is
            // established.
            onConnectionStateChangedMethod.invoke(null, 0, 0)
            Log.i("VpnApplication", "V2RayVpnService: 连接状态已更新为断开")
            
        } catch (e: Exception) {
            Log.w("VpnApplication", "V2RayVpnService: 清理代理配置失败", e)
        }
    }

    /**
     * 启动命令回调
     * 当通过startService()或startForegroundService()启动服务时调用
     * 
     * @param intent 启动意图
     * @param flags 启动标志
     * @param startId 启动ID
     * @return START_STICKY 表示服务被杀死后会尝试重启
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("VpnApplication", "=== V2RayVpnService.onStartCommand() 开始 ===")
        // The intent is only logged and never read, so a null intent delivered on a sticky restart
        // takes the same path as an explicit start.
        Log.i("VpnApplication", "V2RayVpnService: Intent = $intent, flags = $flags, startId = $startId")
        
        // 确保服务控制引用存在
        if (V2RayServiceManager.serviceControl?.get() == null) {
            // The garbage collector can clear a SoftReference under memory pressure, so a later
            // start command puts this instance back when get() returns null.
            V2RayServiceManager.serviceControl = SoftReference(this)
            Log.i("VpnApplication", "V2RayVpnService: 重新设置serviceControl")
        }
        
        // 显示前台服务通知
        Log.i("VpnApplication", "V2RayVpnService: 启动前台服务通知...")
        // Shown before the core starts, so the notification exists on both the success branch and
        // the failure branch below.
        NotificationManager.showNotification(null)
        
        // 启动V2Ray核心循环
        Log.i("VpnApplication", "V2RayVpnService: 开始启动V2Ray核心循环...")
        // The startService called below is this class's ServiceControl method, not
        // Context.startService. It runs setupService synchronously on the calling thread.
        if (V2RayServiceManager.startCoreLoop()) {
            Log.i("VpnApplication", "V2RayVpnService: V2Ray核心循环启动成功，开始启动VPN服务...")
            // V2Ray核心启动成功，启动VPN服务
            startService()
        } else {
            Log.e("VpnApplication", "V2RayVpnService: V2Ray核心循环启动失败")
            // 启动失败，停止服务
            stopSelf()
        }
        
        // START_STICKY is also returned on the failure branch, after stopSelf has been requested.
        Log.i("VpnApplication", "V2RayVpnService: onStartCommand完成，返回START_STICKY")
        // 返回START_STICKY表示服务被系统杀死后会尝试重启
        return START_STICKY
    }

    /**
     * 获取服务实例
     * 实现ServiceControl接口
     */
    override fun getService(): Service {
        return this
    }

    /**
     * 启动VPN服务
     * 实现ServiceControl接口
     */
    override fun startService() {
        // setupService reports failure by stopping the core and the service, not by a return
        // value.
        setupService()
    }

    /**
     * 停止VPN服务
     * 实现ServiceControl接口
     */
    override fun stopService() {
        // Same path as onRevoke: with isForced true, the service also stops itself and closes the
        // tun descriptor after the core.
        stopV2Ray(true)
    }

    /**
     * 保护Socket不被VPN代理
     * 这是VpnService的核心方法，用于让特定的Socket绕过VPN
     * 
     * @param socket Socket文件描述符
     * @return 是否成功保护
     */
    override fun vpnProtect(socket: Int): Boolean {
        // protect returns true when the socket was excluded from the VPN. Callers that hold only
        // the ServiceControl interface reach it through this method.
        return protect(socket)
    }

    /**
     * 附加基础上下文
     */
    override fun attachBaseContext(newBase: Context?) {
        val context = newBase  // 使用原始上下文，不强制英语
        super.attachBaseContext(context)
    }

    // ========== 私有方法 ==========

    /**
     * 设置VPN服务
     * 配置VPN接口和tun2socks服务
     */
    private fun setupService() {
        Log.i("VpnApplication", "=== V2RayVpnService.setupService() 开始 ===")
        
        // 准备VPN服务，申请VPN权限
        val prepare = prepare(this)
        // VpnService.prepare returns null once consent has been granted to this app. A non-null
        // Intent means the consent dialog is still needed, which a service cannot show, so setup
        // ends here.
        if (prepare != null) {
            Log.e("VpnApplication", "V2RayVpnService: VPN权限准备失败: $prepare")
            // VPN权限被拒绝，停止服务
            V2RayServiceManager.stopCoreLoop()
            stopSelf()
            return
        }
        Log.i("VpnApplication", "V2RayVpnService: VPN权限准备成功")

        // 配置VPN服务
        Log.i("VpnApplication", "V2RayVpnService: 开始配置VPN服务...")
        // A false return comes only from the establish catch block, after stopV2Ray has already
        // run.
        if (!configureVpnService()) {
            Log.e("VpnApplication", "V2RayVpnService: VPN服务配置失败")
            V2RayServiceManager.stopCoreLoop()
            stopSelf()
            return
        }
        Log.i("VpnApplication", "V2RayVpnService: VPN服务配置成功")

        // 启动tun2socks进程
        Log.i("VpnApplication", "V2RayVpnService: 开始运行tun2socks...")
        try {
            // Reached only after isRunning is true and mInterface holds the new descriptor.
            runTun2socks()
            Log.i("VpnApplication", "V2RayVpnService: runTun2socks() 调用完成")
        } catch (e: Exception) {
            Log.e("VpnApplication", "V2RayVpnService: runTun2socks() 调用失败", e)
            Log.e("VpnApplication", "V2RayVpnService: 调用异常详情: ${e.javaClass.simpleName} - ${e.message}")
            e.printStackTrace()
        }
        
        Log.i("VpnApplication", "V2RayVpnService: setupService() 完成")
    }

    /**
     * 配置VPN服务
     * 设置VPN的网络参数、路由、DNS等
     * 
     * @return 配置是否成功
     */
    private fun configureVpnService(): Boolean {
        // Addresses, routes, DNS and app rules go onto the builder first. Then the old descriptor
        // is closed, and only after that is establish() called to create the new one.
        val builder = Builder()
        
        // 配置网络设置
        configureNetworkSettings(builder)
        
        // 配置应用代理
        configurePerAppProxy(builder)
        
        // 关闭旧的VPN接口
        try {
            // Closes the previous tun descriptor before the field is overwritten, because after
            // establish() the old one is no longer reachable. On the first setup the lateinit
            // field is unset, so the access throws and the empty catch ignores it.
            mInterface.close()
        } catch (ignored: Exception) {
        }

        // 配置平台特定功能
        configurePlatformFeatures(builder)

        // 建立VPN接口
        try {
            // establish() returns null when the app is not prepared. The !! turns that into a
            // NullPointerException, which the outer catch handles by calling stopV2Ray and
            // returning false.
            Log.i("VpnApplication", "V2RayVpnService: 开始建立VPN接口...")
            
            // 记录Builder配置完成
            Log.i("VpnApplication", "V2RayVpnService: Builder配置完成，准备调用 establish()...")
            
            // 准备VPN接口文件描述符
            mInterface = builder.establish()!!
            Log.i("VpnApplication", "V2RayVpnService: VPN接口建立成功: $mInterface")
            Log.i("VpnApplication", "V2RayVpnService: VPN接口文件描述符: ${mInterface.fileDescriptor}")
            // Set before runTun2socks runs, so the running check passed to Tun2SocksService
            // returns true when it starts.
            isRunning = true
            Log.i("VpnApplication", "V2RayVpnService: 设置运行状态为true")
            
            // 同步VPN连接状态到所有前端（即使Telegram未初始化也要发送）
            try {
                // Each notification step has its own try, so a failed broadcast or a missing class
                // does not skip the others. None of these steps can make configureVpnService
                // return false.
                Log.i("VpnApplication", "V2RayVpnService: 发送VPN连接状态通知...")
                
                // 发送广播通知所有前端VPN连接已建立
                try {
                    val intent = Intent("com.v2ray.ang.VPN_CONNECTED")
                    intent.putExtra("connection_state", 1)
                    intent.putExtra("account", 0)
                    // setPackage limits delivery to receivers in this app's own package. The
                    // extras 1 and 0 match the values passed to the reflective state call below.
                    intent.setPackage(applicationContext.packageName)
                    sendBroadcast(intent)
                    Log.i("VpnApplication", "V2RayVpnService: VPN连接状态广播发送成功")
                } catch (e: Exception) {
                    Log.e("VpnApplication", "V2RayVpnService: VPN连接状态广播发送失败", e)
                }
                
                // 设置代理配置和更新连接状态（用于Telegram前端）
                try {
                    // Loaded by name as in onDestroy. When the class is absent, a warning is
                    // logged and the broadcast below still runs.
                    val connectionsManagerClass = Class.forName("org.telegram.tgnet.ConnectionsManager")
                    
                    // 设置V2Ray代理配置
                    val setProxyMethod = connectionsManagerClass.getDeclaredMethod(
                        "setProxySettings",
                        Boolean::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                        String::class.java, String::class.java, String::class.java
                    )
                    setProxyMethod.invoke(null, true, "127.0.0.1", 10808, "", "", "")
                    Log.i("VpnApplication", "V2RayVpnService: 设置V2Ray代理配置成功 (127.0.0.1:10808)")
                    
                    // 更新连接状态为已连接
                    val onConnectionStateChangedMethod = connectionsManagerClass.getDeclaredMethod(
                        "onConnectionStateChanged",
                        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType
                    )
                    onConnectionStateChangedMethod.invoke(null, 1, 0)
                    Log.i("VpnApplication", "V2RayVpnService: 更新连接状态为已连接成功")
                    
                } catch (e: Exception) {
                    Log.w("VpnApplication", "V2RayVpnService: 设置代理配置或更新连接状态失败", e)
                }
                
                // 强制发送V2rayNG UI更新广播
                try {
                    // Sent even when the reflective calls above failed, with fixed extras and no
                    // target package.
                    val intent = Intent("com.v2ray.ang.action.activity")
                    intent.putExtra("key", 31)
                    intent.putExtra("content", "")
                    sendBroadcast(intent)
                    Log.i("VpnApplication", "V2RayVpnService: 强制发送V2rayNG UI更新广播成功")
                } catch (e: Exception) {
                    Log.e("VpnApplication", "V2RayVpnService: 强制发送V2rayNG UI更新广播失败", e)
                }
                
            } catch (e: Exception) {
                Log.e("VpnApplication", "V2RayVpnService: 发送VPN连接状态通知失败", e)
            }
        } catch (e: Exception) {
            Log.e("VpnApplication", "V2RayVpnService: 建立VPN接口失败", e)
            Log.e("VpnApplication", "V2RayVpnService: 错误详情: ${e.javaClass.simpleName} - ${e.message}")
            // Uses the default isForced = true, so the service stops itself as well as the core.
            stopV2Ray()
            return false
        }
        return true
    }

    /**
     * 配置网络设置
     * 设置VPN的网络参数
     * 
     * @param builder VPN构建器
     */
    private fun configureNetworkSettings(builder: Builder) {
        val vpnInterfaceAddressConfig = SettingsManager.getCurrentVpnInterfaceAddressConfig()
        val bypassLan = SettingsManager.routingRulesetsBypassLan()
        
        Log.i("VpnApplication", "V2RayVpnService: 开始配置网络设置...")
        Log.i("VpnApplication", "V2RayVpnService: VPN客户端IPv4地址: ${vpnInterfaceAddressConfig.ipv4Client}")
        Log.i("VpnApplication", "V2RayVpnService: 绕过LAN: $bypassLan")
        
        // 设置VPN最大传输单元
        val vpnMtu = SettingsManager.getVpnMtu()
        // Builder.setMtu throws for a non-positive value. This method runs outside
        // configureVpnService's try block, so such an exception escapes setupService.
        builder.setMtu(vpnMtu)
        
        // 设置VPN IPv4地址
        builder.addAddress(vpnInterfaceAddressConfig.ipv4Client, 30)
        Log.i("VpnApplication", "V2RayVpnService: 已配置IPv4地址: ${vpnInterfaceAddressConfig.ipv4Client}/30, MTU: $vpnMtu")

        if (bypassLan) {
            // 绕过LAN模式：添加特定路由
            Log.i("VpnApplication", "V2RayVpnService: 绕过LAN模式，添加特定路由规则")
            var routeCount = 0
            // Each entry must have the form address/prefix, since split('/') yields [address,
            // prefix]. For example, an entry "a.b.c.d/16" becomes addRoute("a.b.c.d", 16). An
            // entry without '/' or with a non-numeric prefix throws, and nothing here catches it.
            AppConfig.ROUTED_IP_LIST.forEach {
                val addressPrefix = it.split('/')
                builder.addRoute(addressPrefix[0], addressPrefix[1].toInt())
                routeCount++
                Log.d("VpnApplication", "V2RayVpnService: 添加路由: ${addressPrefix[0]}/${addressPrefix[1]}")
            }
            Log.i("VpnApplication", "V2RayVpnService: 已添加 $routeCount 个特定路由")
        } else {
            // 全局代理模式：所有流量都走VPN
            builder.addRoute("0.0.0.0", 0)
            Log.i("VpnApplication", "V2RayVpnService: 全局模式，已添加默认路由 0.0.0.0/0（所有流量通过VPN）")
        }

        // 配置IPv6支持
        if (MmkvManager.decodeSettingsBool("pref_prefer_ipv6")) {
            // IPv6 is added only when pref_prefer_ipv6 is set. The address uses a /126 prefix, and
            // the routes follow the same bypassLan choice as IPv4: two fixed prefixes when
            // bypassing, ::/0 otherwise.
            builder.addAddress(vpnInterfaceAddressConfig.ipv6Client, 126)
            if (bypassLan) {
                builder.addRoute("2000::", 3)
                builder.addRoute("fc00::", 18)
            } else {
                builder.addRoute("::", 0)
            }
        }

        // 设置DNS服务器，只添加纯IP地址
        var dnsServerCount = 0
        // Host names are skipped because addDnsServer needs a numeric address. For example, a list
        // holding only host names leaves dnsServerCount at 0.
        SettingsManager.getVpnDnsServers().forEach { dns ->
            // 跳过非IP地址形式的DNS服务器
            if (Utils.isPureIpAddress(dns)) {
                builder.addDnsServer(dns)
                dnsServerCount++
                Log.d("VpnApplication", "V2RayVpnService: 添加 DNS 服务器: $dns")
            }
        }
        
        // 如果没有配置DNS服务器，添加默认的公共DNS服务器
        if (dnsServerCount == 0) {
            Log.w("VpnApplication", "V2RayVpnService: 没有配置 DNS 服务器，添加默认 DNS 服务器")
            // This fallback is used only when no entry passed the filter, including when the list
            // is empty.
            builder.addDnsServer("1.1.1.1")
            builder.addDnsServer("8.8.8.8")
            Log.i("VpnApplication", "V2RayVpnService: 已添加默认 DNS 服务器: 1.1.1.1, 8.8.8.8")
        } else {
            Log.i("VpnApplication", "V2RayVpnService: 已添加 $dnsServerCount 个 DNS 服务器")
        }

        // 设置VPN会话名称
        builder.setSession(V2RayServiceManager.runningServerName)
    }

    /**
     * 配置平台特定功能
     * 处理不同Android版本的特殊功能
     * 
     * @param builder VPN构建器
     */
    private fun configurePlatformFeatures(builder: Builder) {
        // Android 9.0+ 网络变化监听
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Registered on every configureVpnService call, after which the callback keeps
                // setUnderlyingNetworks in step with the matching network. A failure is only
                // logged and does not stop the interface from being established.
                connectivity.requestNetwork(defaultNetworkRequest, defaultNetworkCallback)
            } catch (e: Exception) {
                Log.e("VpnApplication", "Failed to request default network", e)
            }
        }
        
        // Android 10.0+ 计费流量设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From this version on, a VPN built without this call is treated as metered.
            builder.setMetered(false)  // 不计费
            // 添加HTTP代理支持
            if (MmkvManager.decodeSettingsBool("pref_append_http_proxy")) {
                // Apps that honour the system proxy send HTTP to this local port from settings.
                // Other traffic still follows the tun routes.
                builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", SettingsManager.getHttpPort()))
            }
        }
    }

    /**
     * 配置应用代理
     * 禁止本应用使用VPN，并记录per-app proxy配置
     * 
     * @param builder VPN构建器
     */
    private fun configurePerAppProxy(builder: Builder) {
        // 获取当前应用包名
        val self = applicationContext.packageName
        
        // 首先禁止VPN服务本身的流量走VPN（避免循环），但允许其他应用走VPN
        builder.addDisallowedApplication(self)
        // Only this package is excluded from the VPN. The three per-app preferences read below go
        // into the log line and leave the builder unchanged.
        Log.i("VpnApplication", "V2RayVpnService: 配置 VPN 应用规则 - 只禁止 VPN 服务本身 ($self)，允许所有其他应用使用 VPN")
        
        // 记录per-app proxy的配置状态（用于调试）
        val perAppProxy = MmkvManager.decodeSettingsBool("pref_per_app_proxy")
        val apps = MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set")
        val bypassApps = MmkvManager.decodeSettingsBool("pref_bypass_apps")
        Log.i("VpnApplication", "V2RayVpnService: Per-app proxy 状态 - 启用: $perAppProxy, 应用数量: ${apps?.size ?: 0}, 绕过模式: $bypassApps")
        Log.i("VpnApplication", "V2RayVpnService: 注意 - 已强制允许所有应用使用 VPN，忽略 per-app proxy 设置")
    }

    /**
     * 运行tun2socks
     * 启动流量处理服务，将VPN流量转换为SOCKS代理流量
     */
    private fun runTun2socks() {
        // Also serves as the restart callback, so each restart builds a new Tun2SocksService over
        // the same mInterface and replaces the field.
        Log.i("VpnApplication", "=== V2RayVpnService.runTun2socks() 开始 ===")
        Log.i("VpnApplication", "V2RayVpnService: VPN接口状态: $mInterface")
        Log.i("VpnApplication", "V2RayVpnService: 当前运行状态: $isRunning")
        
        Log.i("VpnApplication", "V2RayVpnService: VPN接口检查通过")
        
        // Exceptions from construction or start end in this outer catch and are logged there, so
        // no caller, including setupService, sees them.
        try {
            Log.i("VpnApplication", "V2RayVpnService: 创建Tun2SocksService...")
            
            // 创建tun2socks服务实例，处理VPN流量转换
            tun2SocksService = Tun2SocksService(
                applicationContext,                    // 应用上下文
                mInterface,                           // VPN接口文件描述符
                { isRunning },                        // 运行状态检查
                {                                     // 重启回调
                    Log.i("VpnApplication", "V2RayVpnService: Tun2SocksService重启回调被调用")
                    runTun2socks()
                }
            )
            Log.i("VpnApplication", "V2RayVpnService: Tun2SocksService创建成功")
            
            Log.i("VpnApplication", "V2RayVpnService: 开始启动tun2socks服务...")
            // 启动tun2socks流量处理
            try {
                tun2SocksService?.startTun2Socks()
                Log.i("VpnApplication", "V2RayVpnService: tun2socks服务启动调用完成")
            } catch (e: Exception) {
                Log.e("VpnApplication", "V2RayVpnService: tun2socks服务启动失败", e)
                Log.e("VpnApplication", "V2RayVpnService: 启动异常详情: ${e.javaClass.simpleName} - ${e.message}")
                e.printStackTrace()
                // Rethrown only to reach the outer catch, which logs it a second time.
                throw e
            }
            
            Log.i("VpnApplication", "V2RayVpnService: tun2socks服务启动完成")
        } catch (e: Exception) {
            Log.e("VpnApplication", "V2RayVpnService: runTun2socks过程中发生异常", e)
            Log.e("VpnApplication", "V2RayVpnService: 异常详情: ${e.javaClass.simpleName} - ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 停止V2Ray服务
     * 清理所有网络监听和进程
     * 
     * @param isForced 是否强制停止
     */
    private fun stopV2Ray(isForced: Boolean = true) {
        // Cleared first so that the running check held by Tun2SocksService already reports false
        // when stopTun2Socks is called.
        isRunning = false
        
        // Android 9.0+ 取消网络监听
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // unregisterNetworkCallback throws IllegalArgumentException for a callback that is
                // not registered, for example after setup failed before requestNetwork or on a
                // second stop. The empty catch absorbs it.
                connectivity.unregisterNetworkCallback(defaultNetworkCallback)
            } catch (ignored: Exception) {
            }
        }
        
        // 停止tun2socks
        tun2SocksService?.stopTun2Socks()
        tun2SocksService = null
        
        // 停止V2Ray核心
        V2RayServiceManager.stopCoreLoop()
        
        // stopSelf only requests the stop, so onDestroy and its reflective proxy reset run later.
        // The descriptor close is attempted even if establish never succeeded, and any exception
        // from it is logged.
        if (isForced) {
            // 停止服务
            stopSelf()

            // 关闭VPN接口
            try {
                mInterface.close()
            } catch (e: Exception) {
                Log.e("VpnApplication", "Failed to close VPN interface", e)
            }
        }
    }
}
