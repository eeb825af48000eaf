package com.lorralia.blesdk.ota;

/**
 * OTA升级回调
 */
public interface OTACallback {

    /**
     * 下载进度回调
     *
     * @param progress   下载进度 0-100
     * @param downloaded 已下载字节数
     * @param total      总字节数
     */
    void onDownloadProgress(int progress, long downloaded, long total);

    /**
     * 下载完成回调
     *
     * @param filePath 本地文件路径
     */
    void onDownloadComplete(String filePath);

    /**
     * 升级传输进度回调
     *
     * @param progress 传输进度 0-100
     */
    void onTransferProgress(int progress);

    /**
     * 升级状态变更回调
     *
     * @param response 当前升级状态
     */
    void onStatusChanged(OTAResponse response);

    /**
     * 升级成功回调
     */
    void onSuccess();

    /**
     * 升级失败回调
     *
     * @param errorCode 错误码
     * @param message   错误信息
     */
    void onFailed(OTAResponse.ErrorCode errorCode, String message);
}
