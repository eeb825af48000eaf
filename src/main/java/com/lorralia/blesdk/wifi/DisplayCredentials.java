/*
 * Immutable Wi-Fi credentials for display. Null inputs are replaced by defaults, and a ready flag
 * keeps the password label blank until the credentials are known.
 */
package com.lorralia.blesdk.wifi;

/**
 * 展示用 SSID / 密码及 {@link #ready} 状态。
 */
public final class DisplayCredentials {
    public final boolean ready;
    public final String ssid;
    public final String password;
    public final boolean open;
    public final String security;

    public DisplayCredentials(String ssid, String password, boolean open, String security) {
        this(true, ssid, password, open, security);
    }

    public DisplayCredentials(boolean ready, String ssid, String password, boolean open, String security) {
        this.ready = ready;
        this.ssid = ssid != null ? ssid : "";
        this.password = password != null ? password : "";
        this.open = open;
        // A null security falls back to "open" for an open network and to "wpa2" otherwise.
        this.security = security != null ? security : (open ? "open" : "wpa2");
    }

    /** 尚未就绪的凭据 */
    public static DisplayCredentials notReady() {
        return new DisplayCredentials(false, "", "", false, "wpa2");
    }

    /** 未就绪时为空；开放网络或无密码时显示「无密码」。 */
    public String passwordDisplayLabel() {
        if (!ready) {
            return "";
        }
        // A closed network with an empty password shows the no-password label, the same as an open
        // network.
        if (!open && !password.isEmpty()) {
            return password;
        }
        return "无密码";
    }
}
