/*
 * Manages one process-wide connection to a device Wi-Fi hotspot. Connect requests are deduplicated
 * under a lock on pendingCallbacks. On Android 10+ each request becomes a WifiNetworkSpecifier
 * network request, registered with a HotspotNetworkCallback built from this controller and the
 * requested SSID. Results reach callers through notifyAllSuccess and notifyAllFailure, which drain
 * the pending list and post each result to the main thread. The fields boundNetwork, boundSsid and
 * lastActivityMs drive the quick checks in connect, the IP checks and releaseIfIdle. Static
 * dispatch methods route a connect result to a transfer manager by request mode.
 */
package com.lorralia.blesdk.wifi;

import app.todo.WifiSpecifierFactory;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;
import android.os.SystemClock;
import android.util.Log;

import app.ble.Task;

import app.sorter.SortComparator;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import app.chip.ChipUtils;

import app.net.NetworkCompat;

import wifi.transfer.ApiCompat;
import wifi.transfer.ConnectCallback;
import wifi.transfer.HotspotCallRunnable;
import wifi.transfer.HotspotNetworkCallback;
import wifi.transfer.LostListener;
import wifi.transfer.TransferRequest;

/**
 * WiFi 热点连接管理器
 * 处理设备 WiFi 热点的搜索和连接逻辑
 */
public class WifiHotspotController {
    private static final String TAG = "LORRALIA_WIFI";
    
    public final Context context;
    public final ConnectivityManager connectivityManager;
    
    /**
     * Set only by keepAlive and reset to 0 by releaseBinding. A value of 0 means releaseIfIdle
     * will never release the binding. It is volatile so idle checks on other threads see the
     * latest stamp.
     */
    public volatile long lastActivityMs = 0;

    // Android 10+ 热点绑定
    public Network boundNetwork;
    /**
     * Counts as bound only together with a non-null boundNetwork. connect and isOnTargetSsid
     * compare it with the requested SSID.
     */
    public String boundSsid;
    /**
     * At most one callback is kept registered. requestSpecifiedNetwork unregisters the previous
     * one before registering a new one, and releaseBinding unregisters it and nulls it.
     */
    public ConnectivityManager.NetworkCallback networkCallback;
    
    // 热点连接丢失监听器
    public LostListener lostListener;

    // 连接去重：防止多个调用者同时发起连接
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by the pendingCallbacks lock, like pendingSsid. While true, connect requests for
     * other SSIDs are refused.
     */
    public boolean connecting = false;
    public String pendingSsid;
    /**
     * Raw list of ConnectCallback objects waiting for the in-flight request. It also serves as the
     * lock object for connecting and pendingSsid.
     */
    public final ArrayList pendingCallbacks = new ArrayList();

    public static final String HOTSPOT_IP_PREFIX = "192.168.11.";

    // ==================== 单例 ====================
    public static volatile WifiHotspotController instance;
    
    /**
     * Double-checked locking on the volatile instance. Only the application context is stored, and
     * the context argument of later calls is ignored.
     */
    public static WifiHotspotController getInstance(Context context) {
        if (instance == null) {
            synchronized (WifiHotspotController.class) {
                if (instance == null) {
                    instance = new WifiHotspotController(context.getApplicationContext());
                }
            }
        }
        return instance;
    }
    
    /**
     * The constructor is public, so instances other than the shared singleton can also be created.
     */
    public WifiHotspotController(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    /**
     * 设置热点丢失监听器
     */
    public void setLostListener(LostListener listener) {
        this.lostListener = listener;
    }
    
    // ==================== 公开 API ====================
    
    /**
     * 连接到指定 WiFi 热点（精确匹配，默认模式）
     *
     * @param ssid     目标 WiFi 热点的 SSID（精确匹配，大小写敏感）
     * @param password 目标 WiFi 热点的密码（null 或空表示无密码开放网络）
     * @param callback 连接结果回调
     */
    public void connect(String ssid, String password, ConnectCallback callback) {
        // Delegates with prefixMatch false, so the SSID must match exactly and case-sensitively.
        connect(ssid, password, false, callback);
    }

    /**
     * 连接到指定 WiFi 热点（支持精确匹配和前缀匹配两种模式）
     *
     *   1. 快速检查：已绑定同SSID + 有192.168.11.x IP → 直接回调成功
     *   2. Android 10+: 通过 WifiNetworkSpecifier 程序化申请网络
     *   3. Android 10 以下: 不尝试程序化连接，回调失败并提示手动连接
     *
     * @param ssid      目标 WiFi 热点的 SSID
     * @param password  目标 WiFi 热点的密码（null 或空表示无密码）
     * @param prefixMatch true=前缀匹配，false=精确匹配
     * @param callback  连接结果回调（在主线程中回调）
     */
    public void connect(String ssid, String password, boolean prefixMatch,
                         ConnectCallback callback) {
        // Invalid input is rejected before any shared state changes. The failure is posted only if
        // callback is non-null.
        if (ssid == null || ssid.isEmpty()) {
            notifyFailure(callback, "SSID 为空");
            return;
        }

        // ===== 快速检查：已绑定同 SSID 且有 192.168.11.x IP → 直接回调成功 =====
        if (boundNetwork != null && ssid.equals(boundSsid) && hasHotspotIp()) {
            Log.d(TAG, "already bound to " + ssid);
            notifySuccess(callback, ssid);
            return;
        }

        // ===== 快速检查（前缀匹配模式）：已绑定前缀匹配的 SSID 且有 IP → 直接回调成功 =====
        if (boundNetwork != null && prefixMatch && boundSsid != null
                && boundSsid.regionMatches(true, 0, ssid, 0, ssid.length())) {
            // Prefix mode also accepts 192.168.43.x and 192.168.200.x addresses, but exact mode
            // accepts only HOTSPOT_IP_PREFIX. The SSID test just above is case-insensitive: a
            // bound "LORRALIA_ab12" satisfies the prefix "lorralia".
            if (hasHotspotIp() || hasIpWithPrefix("192.168.43.") || hasIpWithPrefix("192.168.200.")) {
                Log.d(TAG, "already bound prefix " + ssid + " → " + boundSsid);
                // Reports the actual bound SSID rather than the requested prefix, so the caller
                // learns the full network name.
                notifySuccess(callback, boundSsid);
                return;
            }
        }

        // Deduplication: only one request runs at a time, and callers asking for the same SSID
        // share its result.
        synchronized (pendingCallbacks) {
            if (connecting) {
                // 已有连接在进行
                if (ssid.equals(pendingSsid)) {
                    // 同一 SSID：追加回调
                    Log.d(TAG, "piggyback connect callbacks for " + ssid);
                    if (callback != null) {
                        // Joining callers are matched on exact SSID only. Their prefixMatch and
                        // password are ignored, and the running request's settings apply.
                        pendingCallbacks.add(callback);
                    }
                } else {
                    // 不同 SSID：拒绝
                    Log.w(TAG, "connect rejected: already connecting " + pendingSsid);
                    // A different SSID fails at once and leaves the in-flight request and its
                    // callbacks untouched.
                    notifyFailure(callback, "正在连接热点，请稍候");
                }
                return;
            }
            // 开始新连接
            connecting = true;
            pendingSsid = ssid;
            pendingCallbacks.clear();
            if (callback != null) {
                pendingCallbacks.add(callback);
            }
        }

        // Q is API 29. The specifier request completes asynchronously, and connecting stays true
        // until a later keepAlive, releaseBinding or request failure resets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestSpecifiedNetwork(ssid, prefixMatch, password);
        } else {
            // Android 10 以下: 不尝试程序化连接，直接提示用户手动连接
            synchronized (pendingCallbacks) {
                // State is reset first so that later connect calls are not refused as duplicates.
                connecting = false;
                pendingSsid = null;
            }
            Log.w(TAG, "Android < 10: manual connect required for " + ssid);
            // Drains the pending list, which at this point holds only this call's callback, if one
            // was given.
            notifyAllFailure("请手动连接热点 " + ssid);
        }
    }

    /**
     * 扫描周围的设备热点 SSID，按信号强度排序。
     */
    public List<String> getDeviceHotspotScanSsids() {
        return getDeviceHotspotScanSsids(null);
    }

    /**
     * Reads the system's cached scan results without starting a scan; pair it with startWifiScan
     * for fresh data. It keeps SSIDs accepted by ChipUtils.isDeviceSsid, plus any whose trimmed,
     * lower-cased form equals the trimmed needle. For example, " MyNet " keeps "mynet" but not
     * "MyNet2".
     */
    public List<String> getDeviceHotspotScanSsids(final String ssidContains) {
        ArrayList<String> out = new ArrayList<>();
        try {
            WifiManager wm =
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return out;
            }
            List<ScanResult> results = wm.getScanResults();
            if (results == null || results.isEmpty()) {
                // An empty list usually means the permission or location requirement named in the
                // log is unmet. The caller just gets an empty list.
                Log.w(TAG, "getDeviceHotspotScanSsids: empty — 需定位权限+系统位置开启才能读扫描");
                return out;
            }
            ArrayList<ScanResult> list = new ArrayList<>();
            String needle =
                    ssidContains != null
                            ? ssidContains.trim()
                            : "";
            String needleLc = needle.toLowerCase();
            for (ScanResult sr : results) {
                if (sr != null && sr.SSID != null && !sr.SSID.isEmpty()) {
                    boolean isLorralia = ChipUtils.isDeviceSsid(sr.SSID);
                    boolean isExtra = !needleLc.isEmpty()
                            && sr.SSID.trim().toLowerCase().equals(needleLc);
                    if (isLorralia || isExtra) {
                        list.add(sr);
                    }
                }
            }
            Collections.sort(list, new SortComparator(19));
            for (ScanResult sr : list) {
                out.add(sr.SSID);
            }
        } catch (Exception e) {
            Log.w(TAG, "getDeviceHotspotScanSsids: " + e.getMessage());
        }
        return out;
    }

    /**
     * 扫描周围以指定前缀开头（或与 ssidContains 相同）的 SSID，按信号强度排序。
     */
    public List<String> getSsidsWithPrefix(String prefix, String ssidContains) {
        ArrayList<String> out = new ArrayList<>();
        // A null or empty prefix returns an empty list without reading scan results.
        if (prefix == null || prefix.isEmpty()) {
            return out;
        }
        try {
            WifiManager wm =
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return out;
            List<ScanResult> results = wm.getScanResults();
            if (results == null || results.isEmpty()) return out;

            ArrayList<ScanResult> list = new ArrayList<>();
            String prefixLc = prefix.toLowerCase();
            String needleLc =
                    ssidContains != null ? ssidContains.trim().toLowerCase() : "";
            for (ScanResult sr : results) {
                if (sr != null && sr.SSID != null && !sr.SSID.isEmpty()) {
                    String lcls = sr.SSID.trim().toLowerCase();
                    // Both sides are lower-cased and the SSID is trimmed, so prefix "LOR" keeps "
                    // Lorralia_x". A non-empty ssidContains also keeps one exact case-insensitive
                    // name.
                    if (lcls.startsWith(prefixLc) || (!needleLc.isEmpty() && lcls.equals(needleLc))) {
                        list.add(sr);
                    }
                }
            }
            Collections.sort(list, new SortComparator(20));
            for (ScanResult sr : list) {
                out.add(sr.SSID);
            }
        } catch (Exception e) {
            Log.w(TAG, "getSsidsWithPrefix: " + e.getMessage());
        }
        return out;
    }

    /** 按信号强度降序比较扫描结果 */
    public static int compareDeviceScanLevel(ScanResult first, ScanResult second) {
        // The arguments are swapped so stronger signals sort first: level -40 comes before -70.
        return Integer.compare(second.level, first.level);
    }

    /** 按信号强度降序比较扫描结果 */
    public static int comparePrefixScanLevel(ScanResult first, ScanResult second) {
        // Same descending order as compareDeviceScanLevel.
        return Integer.compare(second.level, first.level);
    }

    /** 与热点同网段的 IPv4 是否出现 */
    public boolean hasHotspotIp() {
        return hasIpWithPrefix(HOTSPOT_IP_PREFIX);
    }

    /** 检查当前网络是否有指定 IP 前缀的 IPv4 地址。
     *  优先检查当前绑定的热点网络（boundNetwork），
     *  再回退到检查系统所有网络接口。
     */
    public boolean hasIpWithPrefix(String prefix) {
        // A null or empty prefix returns false at once; otherwise an empty prefix would match
        // every address.
        if (prefix == null || prefix.isEmpty()) return false;

        // 优先：检查当前绑定的热点网络
        if (boundNetwork != null && connectivityManager != null) {
            // Checks the bound hotspot network first, so a matching address on it answers without
            // walking every interface.
            LinkProperties props = connectivityManager.getLinkProperties(boundNetwork);
            if (props != null) {
                for (LinkAddress la : props.getLinkAddresses()) {
                    InetAddress addr = la.getAddress();
                    if (addr instanceof java.net.Inet4Address && addr.getHostAddress() != null
                            && addr.getHostAddress().startsWith(prefix)) {
                        return true;
                    }
                }
            }
        }

        // 回退：遍历所有网络接口
        try {
            // The fallback accepts a matching IPv4 address on any interface, not only on the bound
            // network.
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            if (en == null) return false;
            for (NetworkInterface ni : Collections.list(en)) {
                Enumeration<InetAddress> addrEn = ni.getInetAddresses();
                for (InetAddress addr : Collections.list(addrEn)) {
                    if (addr instanceof java.net.Inet4Address && addr.getHostAddress() != null
                            && addr.getHostAddress().startsWith(prefix)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // If the interface list cannot be read, this counts as no match.
            Log.w(TAG, "hasIpWithPrefix check failed: " + e.getMessage());
        }
        return false;
    }

    /** 系统 WiFi 开关是否已打开 */
    public boolean isWifiEnabled() {
        try {
            WifiManager wm =
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wm != null && wm.isWifiEnabled();
        } catch (Exception e) {
            // If the Wi-Fi state cannot be queried, Wi-Fi is reported as enabled.
            return true;
        }
    }

    /** 是否已绑定热点网络 */
    public boolean isBound() {
        return boundNetwork != null;
    }

    /** 扫描结果条数 */
    public int getScanResultCount() {
        try {
            WifiManager wm =
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return 0;
            List<ScanResult> results = wm.getScanResults();
            // This counts cached results; it does not trigger a scan.
            return results != null ? results.size() : 0;
        } catch (Exception e) {
            Log.w(TAG, "getScanResultCount: " + e.getMessage());
            return 0;
        }
    }

    /**
     * 当前是否连接到目标 SSID：已绑定该 SSID，或系统当前 WiFi 的 SSID 与之精确匹配。
     */
    public boolean isOnTargetSsid(String ssid) {
        if (ssid == null || ssid.isEmpty()) return false;
        // The controller's own binding counts first, with no system query.
        if (ssid.equals(boundSsid) && boundNetwork != null) return true;
        try {
            WifiManager wm =
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return false;
            WifiInfo info = wm.getConnectionInfo();
            if (info == null || info.getSSID() == null) return false;
            // WifiInfo.getSSID returns a quoted name, so quotes are stripped: "\"Dev_01\"" becomes
            // Dev_01.
            String currentSsid = info.getSSID().replace("\"", "");
            // The platform reports "<unknown ssid>" when the SSID is hidden from the app. That
            // placeholder never counts as a match, even if it was passed in.
            return ssid.equals(currentSsid) && !"<unknown ssid>".equalsIgnoreCase(currentSsid);
        } catch (Exception e) {
            Log.w(TAG, "isOnTargetSsid failed: " + e.getMessage());
            return false;
        }
    }

    /** 当前绑定的热点 SSID（可能为 null） */
    public String getBoundSsid() {
        return boundSsid;
    }

    /** 当前绑定的热点 Network（可能为 null） */
    public Network getBoundNetwork() {
        return boundNetwork;
    }
    
    /**
     * 断开热点连接（向后兼容，等同于 releaseBinding）
     * @deprecated 改用 releaseBinding()
     */
    @Deprecated
    public void disconnect() {
        // Kept for existing callers; does exactly what releaseBinding does.
        releaseBinding();
    }

    /**
     * 保活 — 更新活跃时间戳并重置连接中状态，
     * 防止 releaseIfIdle() 过早释放绑定。
     */
    public void keepAlive() {
        // Clears connecting so that later requests for other SSIDs are accepted. Callbacks still
        // in pendingCallbacks stay until the next new connect or release clears them.
        synchronized (pendingCallbacks) {
            connecting = false;
            pendingSsid = null;
        }
        // elapsedRealtime is used so idle time is unaffected by wall-clock changes.
        lastActivityMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "keepAlive ssid=" + boundSsid + " bound=" + (boundNetwork != null));
    }

    /**
     * 重新将进程绑定到当前热点网络。
     */
    public boolean reaffirmProcessBind() {
        // Returns false without binding when there is no hotspot network to bind to.
        if (connectivityManager == null || boundNetwork == null) return false;
        try {
            boolean ok = connectivityManager.bindProcessToNetwork(boundNetwork);
            Log.d(TAG, "reaffirmProcessBind=" + ok + " net=" + boundNetwork);
            return ok;
        } catch (Exception e) {
            Log.w(TAG, "reaffirmProcessBind: " + e.getMessage());
            return false;
        }
    }

    /**
     * 释放热点 Network 绑定和 NetworkCallback 注册。
     */
    public void releaseBinding() {
        // Pending callbacks are discarded here without a result being posted to them.
        synchronized (pendingCallbacks) {
            connecting = false;
            pendingSsid = null;
            pendingCallbacks.clear();
        }
        if (networkCallback != null && connectivityManager != null) {
            try {
                // Unregistering can throw, for example if the callback is no longer registered.
                // Either way the field is cleared.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {}
            networkCallback = null;
        }
        // The process binding is cleared before the fields are nulled.
        unbindProcessNetwork();
        this.boundNetwork = null;
        this.boundSsid = null;
        // A value of 0 disables idle release until the next keepAlive.
        lastActivityMs = 0;
        Log.d(TAG, "releaseBinding done");
    }

    // ==================== 自动释放 ====================

    /** 空闲超过 5 分钟时释放热点绑定 */
    public boolean releaseIfIdle() {
        // 300000 ms is five minutes.
        return releaseIfIdle(300000L);
    }

    /**
     * 如果已绑定且空闲时间超过 autoReleaseMs，自动释放热点绑定。
     *
     * @return true 如果执行了释放
     */
    public boolean releaseIfIdle(long autoReleaseMs) {
        if (boundNetwork == null) return false;
        // A binding that was never kept alive is never released automatically.
        if (lastActivityMs <= 0) return false;
        long idle = SystemClock.elapsedRealtime() - lastActivityMs;
        // Example: last activity at 1,000,000 ms and now 1,300,500 ms gives an idle time of
        // 300,500. That is at least 300,000, so the binding is released.
        if (idle >= autoReleaseMs) {
            Log.d(TAG, "releaseIfIdle idleMs=" + idle + " threshold=" + autoReleaseMs);
            releaseBinding();
            return true;
        }
        return false;
    }

    /**
     * 诊断扫描 Wi-Fi 前的权限与系统开关。
     */
    public String scanPermissionDiag() {
        try {
            int sdk = Build.VERSION.SDK_INT;
            // Below Android 6 there are no runtime permissions, so both are reported as granted.
            boolean fine = true;
            boolean coarse = true;
            if (sdk >= Build.VERSION_CODES.M) {
                fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }
            boolean locEnabled = true;
            try {
                LocationManager lm =
                        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Android 9+ has one location switch. Older versions count location as on if
                // either the GPS or the network provider is enabled.
                if (lm != null && sdk >= Build.VERSION_CODES.P) {
                    locEnabled = lm.isLocationEnabled();
                } else if (lm != null) {
                    locEnabled =
                            lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }
            } catch (Exception e) {
                // ignore: treat as enabled for diag
            }
            boolean wifi = isWifiEnabled();
            return "fineLoc=" + fine + " coarseLoc=" + coarse + " locEnabled=" + locEnabled + " wifiOn=" + wifi;
        } catch (Exception e) {
            // Any failure is returned as a string instead of thrown, so callers can log it
            // unchanged.
            return "diagError=" + e.getMessage();
        }
    }

    /**
     * 手动触发一次周边 Wi-Fi 扫描。
     *
     * @return true=系统接受扫描请求；false=被系统拒绝或 API 调用失败
     */
    public boolean startWifiScan() {
        try {
            WifiManager wm =
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                Log.w(TAG, "startWifiScan: WifiManager null");
                return false;
            }
            // The result only says whether the request was accepted. Results arrive later and are
            // read through getScanResultCount or the SSID lookups.
            boolean ok = wm.startScan();
            Log.d(TAG, "startWifiScan returned=" + ok);
            return ok;
        } catch (Exception e) {
            Log.w(TAG, "startWifiScan: " + e.getMessage());
            return false;
        }
    }
    
    // ==================== 内部方法 ====================
    
    /**
     * Android 10+: 通过 WifiNetworkSpecifier 程序化申请热点网络
     *
     * @param prefixMatch true=前缀匹配，false=精确匹配
     */
    public final void requestSpecifiedNetwork(final String ssid, boolean prefixMatch,
                                          String password) {
        WifiNetworkSpecifier.Builder specBuilder = WifiSpecifierFactory.newBuilder();

        // PatternMatcher's prefix mode compares literally and case-sensitively, unlike the
        // case-insensitive prefix quick check in connect.
        if (prefixMatch) {
            // 前缀匹配
            PatternMatcher p = new PatternMatcher(ssid, PatternMatcher.PATTERN_PREFIX);
            ApiCompat.applySsidPattern(specBuilder, p);
        } else {
            // 精确匹配：只连接指定 SSID
            ApiCompat.applySsid(specBuilder, ssid);
        }

        // 设置密码（WPA2）
        if (password != null && !password.isEmpty()) {
            // With no passphrase the specifier describes an open network.
            ApiCompat.applyWpa2Passphrase(specBuilder, password);
        }

        // 构建 NetworkRequest：WiFi 传输，去掉 INTERNET 能力要求
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(12) // NetworkCapabilities.NET_CAPABILITY_INTERNET
                .setNetworkSpecifier(specBuilder.build())
                .build();

        // 确保之前注册的 NetworkCallback 已注销
        if (networkCallback != null && connectivityManager != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                // ignore
            }
            // Cleared so that the new callback below is the only one tracked.
            networkCallback = null;
        }
        
        // The callback receives the requested SSID or prefix, not the name of the network the
        // system later picks.
        HotspotNetworkCallback callback = new HotspotNetworkCallback(this, ssid);
        networkCallback = callback;
        
        try {
            // From Android 8 the request goes through NetworkCompat; older versions call
            // requestNetwork directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NetworkCompat.requestNetwork(connectivityManager, request, callback);
            } else {
                connectivityManager.requestNetwork(request, callback);
            }
        } catch (Exception e) {
            // On a failed request the state is reset and every pending caller gets the error.
            // networkCallback still points to the new, unregistered callback object.
            synchronized (pendingCallbacks) {
                connecting = false;
                pendingSsid = null;
            }
            notifyAllFailure("请求网络失败：" + e.getMessage());
        }
    }
    
    /**
     * 解除进程与热点网络的绑定。
     */
    public final void unbindProcessNetwork() {
        if (connectivityManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Binding to null restores the default routing. Before Android 6 the older
                // setProcessDefaultNetwork call does the same.
                connectivityManager.bindProcessToNetwork(null);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 并发连接回调去重处理 — 将成功结果分发给所有待处理的连接请求。
     */
    public static void notifyAllSuccess(WifiHotspotController self, String ssid) {
        // The list is copied and cleared under the lock, then notified outside it. Each waiting
        // caller gets exactly one result, and the callbacks never run while the lock is held.
        // connecting is not changed here.
        ArrayList snapshot;
        synchronized (self.pendingCallbacks) {
            snapshot = new ArrayList(self.pendingCallbacks);
            self.pendingCallbacks.clear();
        }
        // The unchecked cast relies on pendingCallbacks holding only ConnectCallback objects,
        // which connect guarantees.
        for (ConnectCallback cb : (ArrayList<ConnectCallback>) snapshot) {
            self.notifySuccess(cb, ssid);
        }
    }

    /** 并发连接回调去重处理 — 将失败回调分发给所有待处理的连接请求 */
    public final void notifyAllFailure(String reason) {
        // Same snapshot-and-clear pattern as notifyAllSuccess. Callers reset connecting themselves
        // before calling it.
        ArrayList snapshot;
        synchronized (pendingCallbacks) {
            snapshot = new ArrayList(pendingCallbacks);
            pendingCallbacks.clear();
        }
        for (ConnectCallback cb : (ArrayList<ConnectCallback>) snapshot) {
            notifyFailure(cb, reason);
        }
    }

    /** 在主线程中回调成功结果 */
    public final void notifySuccess(ConnectCallback cb, String ssid) {
        if (cb != null) {
            // A null callback is skipped. The result is posted, never run inline, even when the
            // caller is already on the main thread.
            handler.post(new HotspotCallRunnable(cb, ssid, 1));
        }
    }
    
    /** 在主线程中回调失败结果 */
    public final void notifyFailure(ConnectCallback cb, String reason) {
        if (cb != null) {
            handler.post(new HotspotCallRunnable(cb, reason, 0));
        }
    }

    /** 传输管理器的热点连接成功处理 */
    public static void dispatchConnected(ConnectCallback callback, String ssid) {
        // The callback must be a TransferRequest or this cast throws. mode 0 is the
        // hotspot flow; any other value is the Path A flow.
        TransferRequest transferCallback = (TransferRequest) callback;
        // Both branches act only when the request's session is still current and the manager is
        // not released, so results for an old session are ignored.
        switch (transferCallback.mode) {
            case 0:
                if (transferCallback.manager.isCurrentSession(transferCallback.session)
                        && !transferCallback.manager.released) {
                    Log.d("LORRALIA_WIFI_MGR", "hotspot connected: " + ssid);
                    LORRALIAWifiTransferManager manager = transferCallback.manager;
                    // The flag is set before onHotspotReady and continueAfterHotspot run, so both
                    // see the hotspot as connected.
                    manager.hotspotConnected = true;
                    LORRALIAWifiTransferManager.onHotspotReady(manager);
                    transferCallback.manager.continueAfterHotspot();
                }
                break;
            default:
                if (transferCallback.manager.isCurrentSession(transferCallback.session)
                        && !transferCallback.manager.released) {
                    LORRALIAWifiTransferManager manager = transferCallback.manager;
                    // A null ssid keeps the previously recorded pathASsid.
                    manager.pathASsid = ssid == null ? manager.pathASsid : ssid;
                    manager.pathAConnected = true;
                    manager.updatePathAState();
                    transferCallback.manager.continuePathA();
                }
                break;
        }
    }

    /** 传输管理器的热点连接失败处理 */
    public static void dispatchConnectFailed(ConnectCallback callback, String reason) {
        // As in dispatchConnected, the callback must be a TransferRequest, and mode 0 selects the
        // hotspot flow.
        TransferRequest transferCallback = (TransferRequest) callback;
        switch (transferCallback.mode) {
            case 0:
                if (transferCallback.manager.isCurrentSession(transferCallback.session)
                        && !transferCallback.manager.released) {
                    Log.w("LORRALIA_WIFI_MGR", "hotspot connect failed: " + reason);
                    transferCallback.manager.hotspotFailed = true;
                    // 需要手动连接时交由主线程处理后继续
                    if (reason != null && reason.contains("手动")) {
                        transferCallback.manager.mainHandler.post(new Task(12, transferCallback.session));
                        transferCallback.manager.continueAfterHotspot();
                        break;
                    }
                    // Any other failure reason takes the manager's fallback path.
                    transferCallback.manager.fallbackAfterHotspotFailure();
                }
                break;
            default:
                if (transferCallback.manager.isCurrentSession(transferCallback.session)
                        && !transferCallback.manager.released) {
                    // The reason is prefixed before failPathA receives it.
                    transferCallback.manager.failPathA("Path A 热点连接失败：" + reason);
                }
                break;
        }
    }
}
