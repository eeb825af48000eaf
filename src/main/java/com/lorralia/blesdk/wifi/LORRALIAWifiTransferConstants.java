/*
 * Groups the fixed values for Wi-Fi file transfer: SSID prefixes, preference keys, device hosts
 * and ports, a start signal, and timing limits for idle, keep-alive, speed sampling and retries.
 * The three device hosts are read from the lorralia.device.host system property once, at class
 * load. The property must therefore be set before this class is first used.
 */
package com.lorralia.blesdk.wifi;

/**
 * Wi‑Fi 传输的网络与时序常量。
 */
public final class LORRALIAWifiTransferConstants {

    public static final String SSID_PREFIX = "JAVA_LORRALIA_";
    public static final String LEGACY_SSID_PREFIX = "JAVA_LORRALIA_";
    public static final boolean PREFER_LEGACY_HOTSPOT_GUESS = true;
    public static final String WIFI_SSID_PREFIX = "LORRALIA_WIFI_";
    public static final String TELINK_SSID_PREFIX = "LORRALIA_";
    public static final String PREFS_NAME = "lorralia_quick_transfer";
    public static final String KEY_WIFI_USED = "quick_transfer_wifi_used";
    public static final String KEY_SSID = "quick_transfer_ssid";
    public static final String KEY_DEVICE = "quick_transfer_device_id";

    /**
     * System property naming the host that stands for every device address below (the device's
     * hosts stay the defaults when it is unset), e.g. -Dlorralia.device.host=127.0.0.1.
     */
    public static final String DEVICE_HOST_PROPERTY = "lorralia.device.host";

    public static final String HOTSPOT_IP_PREFIX = "192.168.11.";
    public static final String AIMIC_IP_PREFIX = "192.168.43.";
    /**
     * When the property is set, this host, SOCKET_HOST and TELINK_TCP_HOST all take that one
     * value. The IP prefix constants stay unchanged.
     */
    public static final String AIMIC_TCP_HOST = System.getProperty(DEVICE_HOST_PROPERTY, "192.168.43.1");
    public static final int AIMIC_TCP_PORT = 5000;
    public static final String HOTSPOT_PASSWORD = "HSD637776";
    public static final String AIMIC_SSID_PREFIX = "AI_Mic";
    public static final String AIMIC_HOTSPOT_PASSWORD = "12345678";
    public static final String SOCKET_HOST = System.getProperty(DEVICE_HOST_PROPERTY, "192.168.11.1");
    public static final int AUDIO_PORT = 32769;
    public static final int CMD_PORT = 32770;
    /**
     * Four-byte sequence. The 0xAA and 0x99 literals need a byte cast because they are outside
     * Java's signed byte range.
     */
    public static final byte[] TRANS_START_SIGNAL = new byte[]{0x55, (byte) 0xAA, (byte) 0x99, 0x66};
    public static final String TELINK_IP_PREFIX = "192.168.200.";
    public static final String TELINK_TCP_HOST = System.getProperty(DEVICE_HOST_PROPERTY, "192.168.200.1");
    public static final int TELINK_TCP_PORT = 8475;
    public static final long WIFI_CMD_STEP_MS = 500;

    /** 空闲超时（毫秒） */
    public static final long TELINK_IDLE_TIMEOUT_MS = 30_000L;

    /** 速率采样间隔（毫秒） */
    public static final long SPEED_SAMPLE_INTERVAL_MS = 500L;
    public static final long SPEED_SAMPLE_MIN_DT_MS = 50L;
    /** 速率 EMA 权重：旧值 / 新值 */
    public static final double SPEED_EMA_OLD = 0.7;
    public static final double SPEED_EMA_NEW = 0.3;

    public static final long SOFTAP_KEEP_ALIVE_IDLE_MS = 60_000L;

    public static final long TELINK_KEEP_ALIVE_IDLE_MS = 60_000L;

    public static final long NO_MAC_FALLBACK_MS = 12_000L;

    public static final long PATH_A_TT_AFTER_ACCEPT_MS = 3_500L;
    /** Path A 会话最大尝试轮数，含首轮 */
    public static final int PATH_A_MAX_SESSION_ATTEMPTS = 2;

    /**
     * Always returns true and does not read PREFER_LEGACY_HOTSPOT_GUESS.
     */
    public static boolean preferLegacyHotspotGuess() {
        return true;
    }
}
