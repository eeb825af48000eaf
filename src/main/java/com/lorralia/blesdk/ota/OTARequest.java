/*
 * Holds the parameters for one firmware upgrade: the target device's MAC, a firmware source given
 * either as a download URL or as a local file path, and optional MD5, version and size. The two
 * factories fill different fields. fromUrl sets URL, MAC, MD5 and version but leaves the size at
 * zero. fromFile sets path, MAC and size from the file but leaves MD5 and version null. hasUrl and
 * hasLocalFile let a caller choose the source, and nothing here stops both from being set.
 */
package com.lorralia.blesdk.ota;

import java.io.File;

/**
 * OTA升级请求
 * <p>
 * 封装OTA升级所需的参数，支持URL和本地文件两种固件来源。
 */
public class OTARequest {

    // ==================== 设备信息 ====================

    /** 目标设备MAC地址 */
    public String macAddress;

    // ==================== 固件来源 ====================

    /** 固件URL（与filePath二选一） */
    public String firmwareUrl;

    /** 本地固件文件路径（与firmwareUrl二选一） */
    public String filePath;

    // ==================== 校验信息 ====================

    /** MD5校验和（可选） */
    public String md5;

    /** 目标版本号 */
    public String version;

    /** 文件大小（字节） */
    public long fileSize;

    // ==================== 静态工厂方法 ====================

    /**
     * 创建URL升级请求
     */
    public static OTARequest fromUrl(String url, String mac, String md5, String version) {
        OTARequest request = new OTARequest();
        request.setFirmwareUrl(url);
        request.setMacAddress(mac);
        request.setMd5(md5);
        request.setVersion(version);
        return request;
    }

    /**
     * 创建本地文件升级请求
     */
    public static OTARequest fromFile(File file, String mac) {
        OTARequest request = new OTARequest();
        // Stores the absolute path, so a relative File is resolved against the current working
        // directory at this moment. A null file throws NullPointerException here.
        request.setFilePath(file.getAbsolutePath());
        request.setMacAddress(mac);
        // File.length() returns 0 for a file that does not exist, so a missing file gives fileSize
        // 0 rather than an error.
        request.setFileSize(file.length());
        return request;
    }

    // ==================== Getter / Setter ====================

    public String getFirmwareUrl() { return firmwareUrl; }
    public void setFirmwareUrl(String firmwareUrl) { this.firmwareUrl = firmwareUrl; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

    public String getMd5() { return md5; }
    public void setMd5(String md5) { this.md5 = md5; }

    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }

    public String getMacAddress() { return macAddress; }
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }

    // ==================== 辅助方法 ====================

    public boolean hasUrl() { return firmwareUrl != null && !firmwareUrl.isEmpty(); }
    public boolean hasLocalFile() { return filePath != null && !filePath.isEmpty(); }
}
